/*
 * Checks that an install referrer handed to ReferrerIntentService is kept and then sent with the
 * next device registration. The service handles one intent with a URL-encoded referrer, then a
 * registration runs through the app's auth, and the device record is looked up by the token the
 * app stored.
 */
package com.galnevik.sellanor;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ReferrerIntentServiceTest {
    @Rule
    public StubServerRule api = new StubServerRule();

    @Test
    public void theKeptReferrerGoesWithTheNextReg() {
        Context app = RuntimeEnvironment.getApplication();
        Intent install = new Intent(app, ReferrerIntentService.class).putExtra("referrer", "utm_source%3Dx");
        // handleIntent runs the service's work on this thread, so the referrer is kept before
        // register starts.
        Robolectric.buildIntentService(ReferrerIntentService.class, install).create().handleIntent();

        StubServerRule.register(new AppHost());

        // The record holds the decoded form: %3D in the extra has become =.
        assertEquals("utm_source=x", api.device().referrer);
    }
}
