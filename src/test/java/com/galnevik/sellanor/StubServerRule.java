package com.galnevik.sellanor;

import android.content.Context;
import android.preference.PreferenceManager;

import com.galnevik.sellanor.gui.MainActivity;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.ref.Reference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;

import stubserver.ApiServer;

/**
 * The API server stand-in for one test, on loopback, with the app pointed at it through store/opt
 * (set before the app first builds its URLOptionResolver). The test class needs
 * {@code @ConscryptMode(OFF)} so that the JDK's TLS is used.
 */
public class StubServerRule extends ExternalResource {
    public ApiServer server;

    @Override
    protected void before() throws Exception {
        server = start();
    }

    /** Starts the server, trusts it and points the app at it. */
    public static ApiServer start() throws Exception {
        // One state dir, so one certificate: the JDK's default TLS context reads its trust store
        // only once per JVM.
        ApiServer server = ApiServer.start(0, Path.of("target", "stub-server"));
        System.setProperty("javax.net.ssl.trustStore", server.trustStore().toString());
        // The first handshake of the JVM is slow; the app's requests give up after one second.
        ((HttpURLConnection) new URL("https://localhost:" + server.port() + "/v3/android/").openConnection()).getResponseCode();
        RuntimeEnvironment.getApplication().getSharedPreferences("store", Context.MODE_PRIVATE).edit()
                .putString("opt", "localhost:" + server.port()).commit();
        return server;
    }

    @Override
    protected void after() {
        server.stop();
    }

    public String base() {
        return "https://localhost:" + server.port() + "/v3/android/";
    }

    /**
     * Starts the app as a returning user (registered, within four hours of the last launch), whose
     * splash goes straight to the main screen, and waits there until the selected server's keys are
     * in.
     */
    public void openMain(AppHost host) {
        Context app = RuntimeEnvironment.getApplication();
        register(host);
        returningUser(System.currentTimeMillis());
        host.launch();
        File keys = new File(app.getFilesDir(), "config-tls.ovpn");
        host.until(() -> keys.exists() && host.top() instanceof MainActivity, 300);
    }

    /** Past the first start and the onboarding, last launched at the given time. */
    public static void returningUser(long lastLaunch) {
        Context app = RuntimeEnvironment.getApplication();
        ((Application) app).getPreferences().setFirstStart(false);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_is_onboarding_shown", true).commit();
        app.getSharedPreferences("store", Context.MODE_PRIVATE).edit().putLong("time_launch", lastLaunch).commit();
    }

    /** Registers this install through the app's own auth, as its first start does; the app keeps the token. */
    public static String register(AppHost host) {
        ServAnswer[] answer = new ServAnswer[1];
        ServDataExchanger.OnAuthListener listener = a -> answer[0] = a;
        ServDataExchanger.sendAuth(RuntimeEnvironment.getApplication(), "", listener);
        host.until(() -> answer[0] != null, 200);
        Reference.reachabilityFence(listener); // AuthTask holds the listener weakly
        return answer[0].token;
    }

    /** The server's record of the device whose token the app keeps, or null. */
    public ApiServer.Device device() {
        return server.device(RuntimeEnvironment.getApplication()
                .getSharedPreferences("store", Context.MODE_PRIVATE).getString("token", ""));
    }
}
