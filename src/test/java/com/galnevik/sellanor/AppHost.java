package com.galnevik.sellanor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnevik.sellanor.core.VpnStatus;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the app under Robolectric: starts the launcher activity, starts the
 * activities and services that the app asks for, finishes what the app finishes (handing results
 * back), and lets the main looper run while background work happens. It presses nothing.
 * Run it with build/run-app.sh (README); tests use the same host.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which trusts the server through javax.net.ssl.trustStore
public class AppHost {

    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final Intent intent;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Activity caller, Intent intent, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    /** Robolectric lists each bind among the started services; this keeps the binds apart (robolectric.properties). */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class ShadowBindingContext extends ShadowContextImpl {
        static final Set<Intent> BINDS = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            BINDS.add(intent);
            return super.bindService(intent, connection, flags);
        }
    }

    private final Deque<Entry> stack = new ArrayDeque<>();
    private final Map<String, Service> services = new HashMap<>();
    private Entry outside;

    public AppHost() {
        // Robolectric keeps static state from test to test; a new process starts with the engine idle.
        VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
    }

    /** The README's run: points the app at the server in store/opt, starts it, runs it, shows it. */
    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("store", Context.MODE_PRIVATE).edit()
                .putString("opt", System.getProperty("app.opt", "localhost:8443")).commit();
        launch();
        runFor(Long.getLong("app.seconds", 20) * 1000);
        System.out.println(screen());
        File png = new File(System.getProperty("app.screenshot", "target/screen.png"));
        screenshot(png);
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /** Creates the app's services so that a bind reaches them, and starts the launcher activity. */
    public void launch() {
        Context app = RuntimeEnvironment.getApplication();
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Like launch(), with the given activity first, e.g. MainActivity as SplashActivity.openMain starts it. */
    public void launch(Intent intent) {
        bindable(com.galnevik.sellanor.core.OpenVPNService.class);
        start(intent, null, -1);
    }

    private void bindable(Class<? extends Service> type) {
        Context app = RuntimeEnvironment.getApplication();
        Service service = Robolectric.buildService(type).create().get();
        services.put(type.getName(), service);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, type), service.onBind(new Intent("de.blinkt.openvpn.START_SERVICE")));
    }

    private void start(Intent intent, Activity caller, int requestCode) {
        if (intent.getComponent() == null) { // a system or other app's screen: it isn't here
            System.out.println("host: no activity here for " + intent);
            outside = new Entry(null, caller, intent, requestCode);
            return;
        }
        if (!stack.isEmpty()) stack.peek().controller.pause();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (requestCode < 0 && !stack.isEmpty() && stack.peek().controller.get().getClass() == type
                    && ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || RuntimeEnvironment.getApplication().getPackageManager()
                            .getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP)) {
                stack.peek().controller.newIntent(intent).resume();
                return;
            }
            stack.push(new Entry(Robolectric.buildActivity(type, intent).setup(), caller, intent, requestCode));
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What a person chose on the last screen that isn't the app's (the VPN consent, say). */
    public boolean answer(int resultCode) {
        if (outside == null) return false;
        shadowOf(outside.caller).receiveResult(outside.intent, resultCode, null);
        outside = null;
        step(50);
        return true;
    }

    /** Runs the main looper for the given time, in steps, doing the host's part after each. */
    public void runFor(long millis) {
        for (long t = 0; t < millis; t += 50) {
            step(50);
        }
    }

    /** Steps until the condition holds or the steps run out; tells whether it held (asked once a step). */
    public boolean until(BooleanSupplier condition, int steps) {
        for (int i = 0; i < steps; i++) {
            if (condition.getAsBoolean()) return true;
            step(50);
        }
        return condition.getAsBoolean();
    }

    /** Stops the engine with the app's own stop broadcast: it and the session timer would outlive a test. */
    public void stopVpn() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.galnevik.sellanor.core.stopvpn"));
        runFor(300);
    }

    public void step(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    private void pump() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        boolean changed = true;
        while (changed) {
            changed = false;
            Activity top = top();
            ShadowActivity.IntentForResult forResult = top == null ? null : shadowOf(top).getNextStartedActivityForResult();
            Intent next = app.getNextStartedActivity();
            if (forResult != null) {
                start(forResult.intent, top, forResult.requestCode);
                changed = true;
            } else if (next != null) {
                start(next, null, -1);
                // Robolectric also keeps every start as a start for a result, which the new top
                // would hand back here as a second start.
                if (top == null) shadowOf(top()).getNextStartedActivityForResult();
                changed = true;
            }
            Intent service;
            while ((service = app.getNextStartedService()) != null) {
                Service s = services.get(service.getComponent().getClassName());
                if (!ShadowBindingContext.BINDS.remove(service) && s != null) s.onStartCommand(service, 0, 1);
                changed = true;
            }
            Entry entry = stack.peek();
            if (entry != null && entry.controller.get().isFinishing()) {
                stack.pop();
                Activity done = entry.controller.get();
                entry.controller.pause().stop().destroy();
                if (entry.caller != null && entry.requestCode >= 0) {
                    shadowOf(entry.caller).receiveResult(entry.intent,
                            shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                }
                if (!stack.isEmpty()) stack.peek().controller.resume();
                changed = true;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The activity on top, or null once the last one has finished. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    /** The top activity, its visible fragments and the texts that show. */
    public String screen() {
        Activity top = top();
        if (top == null) return "screen: nothing (every activity has finished)";
        StringBuilder out = new StringBuilder("activity: " + top.getClass().getSimpleName() + "\n");
        if (top instanceof FragmentActivity) {
            for (Fragment f : visible(((FragmentActivity) top).getSupportFragmentManager().getFragments())) {
                out.append("fragment: ").append(f.getClass().getSimpleName()).append('\n');
                if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                    for (String text : texts(((DialogFragment) f).getDialog().getWindow().getDecorView(), new ArrayList<>())) {
                        out.append("dialog text: ").append(text).append('\n');
                    }
                }
            }
        }
        for (String text : texts(top.getWindow().getDecorView(), new ArrayList<>())) {
            out.append("text: ").append(text).append('\n');
        }
        return out.toString();
    }

    private static List<Fragment> visible(List<Fragment> fragments) {
        List<Fragment> out = new ArrayList<>();
        for (Fragment f : fragments) {
            if (!f.isAdded() || f.isHidden()) continue;
            out.add(f);
            out.addAll(visible(f.getChildFragmentManager().getFragments()));
        }
        return out;
    }

    public static List<String> texts(View view, List<String> out) {
        if (!view.isShown()) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    public void screenshot(File png) throws IOException {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
