/*
 * Registers a device with the stub server, then runs GCMHelper.checkAndReg and checks that the
 * server, the callback and the "n" preferences all hold the same push token.
 */
package com.galnevik.sellanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GCMHelperTest {
    @Rule
    public StubServerRule api = new StubServerRule();

    @Test
    public void registrationSendsTheGcmTokenToRegPushAndKeepsIt() {
        Context app = RuntimeEnvironment.getApplication();
        AppHost host = new AppHost();
        // register returns the auth token that checkAndReg needs.
        String token = StubServerRule.register(host);

        // Nothing in the app calls GCMHelper any more; this is its registration as it stands.
        String[] registered = new String[1];
        // A one-element array lets the lambda store the callback's id.
        new GCMHelper(app, api.base()).checkAndReg(token, id -> registered[0] = id);
        // Waits for at most 200 of the host's steps for the callback.
        host.until(() -> registered[0] != null, 200);

        assertNotNull(api.device().pushToken);
        assertEquals(api.device().pushToken, registered[0]);
        // The id is kept under registration_id in the "n" preferences.
        assertEquals(registered[0], app.getSharedPreferences("n", Context.MODE_PRIVATE).getString("registration_id", ""));
    }
}
