/*
 * Runs the paywall end to end in Robolectric. Each test launches the app as a returning user,
 * waits on MainActivity until a token is stored, taps upgrade and waits for PaywallActivity. The
 * first test installs a billing store that completes purchases, then follows one purchase through
 * acknowledgement, registration on the server, the quota poll that closes the paywall, and a
 * connect that shows no ad. The second test feeds variants A, B and C through the
 * RemoteConfigDefaults shadow, checks each layout's texts, and finally checks that the shipped
 * store ends a purchase unpaid. Static state is undone in stop so it cannot leak into the next
 * test.
 */
package com.galnevik.sellanor.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;
import android.util.Xml;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.PaidStore;
import com.galnevik.common.billing.SellaNorBillingClient;
import com.galnevik.sellanor.AppHost;
import com.galnevik.sellanor.Application;
import com.galnevik.sellanor.StubServerRule;
import com.galnevik.sellanor.core.VpnStatus;
import com.sellanor.sellanor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowVpnService;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.ApiServer;

/**
 * The paywall as MainActivity's upgrade button opens it, for a returning user, with the API server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PaywallActivityTest {
    /**
     * server.device(token) reads back what the app registered for that device, and the tests
     * assert against it.
     */
    private ApiServer server;
    /**
     * Only the purchase test sets this, so stop closes it only when it is present.
     */
    private AutoCloseable paidStore;
    private final AppHost host = new AppHost();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // The preferences are written after the server starts but before any launch. firstStart
        // false and the onboarding flag true make the launch behave as a returning user's and
        // reach MainActivity.
        server = StubServerRule.start();
        ((Application) app).getPreferences().setFirstStart(false);
        // commit writes synchronously, so the flag is stored before the app reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_is_onboarding_shown", true).commit();
    }

    @After
    public void stop() throws Exception {
        // The store installed by PaidStore and the xml field are both static, so both are reset
        // here before the server stops.
        if (paidStore != null) paidStore.close();
        RemoteConfigDefaults.xml = null;
        server.stop();
    }

    /**
     * Seconds are converted to host.until's count by multiplying by 20, so 10 becomes 200.
     * assertTrue fails the test if the condition never holds within that count.
     */
    private void until(BooleanSupplier condition, int seconds) {
        assertTrue(host.until(condition, seconds * 20));
    }

    /** Launches the app, waits for the main screen with a token, and taps "Get more with Premium". */
    private String openPaywallFromMain() {
        // The app is launched only when nothing is in front, so later variants reuse the
        // MainActivity they returned to after closing the paywall.
        if (host.top() == null) host.launch();
        // The wait needs both the main screen and a non-empty token. token() returns an empty
        // string until the app stores one.
        until(() -> host.top() instanceof MainActivity && !token().isEmpty(), 10);
        host.top().findViewById(R.id.upgrade_btn).performClick();
        until(() -> host.top() instanceof PaywallActivity, 5);
        // The token is returned so callers can look the device up on the server.
        return token();
    }

    private String token() {
        // This reads the private (mode 0) preferences file named "store", falling back to an empty
        // string when no token is saved.
        return app.getSharedPreferences("store", 0).getString("token", "");
    }

    /**
     * The processing dialog is a child fragment of the fragment in paywall_container, so it is
     * looked up by tag in that fragment's child manager. The result is null when it is not added.
     */
    private static Fragment processingDialog(Activity paywall) {
        Fragment paywallFragment = ((FragmentActivity) paywall).getSupportFragmentManager().findFragmentById(R.id.paywall_container);
        return paywallFragment.getChildFragmentManager().findFragmentByTag("ProcessingDialog");
    }

    @Test
    public void paidPurchaseIsRegisteredAndMainThenConnectsWithoutAds() throws Exception {
        // The paid store must be installed before initialize, so the billing client is built
        // against it.
        paidStore = PaidStore.install();
        SellaNorBillingClient.initialize(app); // as Application.onCreate does, now with the paid store
        // A null prepare result means VpnService.prepare asks for no consent, so the later connect
        // does not stop at a permission screen.
        ShadowVpnService.setPrepareResult(null); // the VPN permission was granted before
        String token = openPaywallFromMain();
        Activity paywall = host.top();

        // The preselected option 2 is the annual trial in variant A.
        paywall.findViewById(R.id.subscribeBtn).performClick();
        until(() -> processingDialog(paywall) != null, 5);
        // getDialog is read once and kept, so the same Dialog can be checked as hidden after the
        // paywall closes.
        Dialog dialog = ((ProcessingDialog) processingDialog(paywall)).getDialog();
        assertTrue(dialog.isShowing());
        // tokenFor gives the purchase token the store issued for the product id. The acknowledged
        // list must hold exactly that one token.
        String purchase = PaidStore.tokenFor("s_premium_1y_t");
        assertEquals(Arrays.asList(purchase), PaidStore.acknowledged);

        // The dialog stays until the server's quota says premium (polled every 10 s).
        until(() -> host.top() != paywall, 20);
        // Once the paywall is gone, the server account must hold exactly that purchase and nothing
        // else.
        assertEquals(Arrays.asList(purchase), server.device(token).account.purchases);
        assertFalse(dialog.isShowing());
        // The result code is read from the finished paywall's shadow, which is what MainActivity
        // receives.
        assertEquals(Activity.RESULT_OK, shadowOf(paywall).getResultCode());
        // texts collects the visible text of the whole view tree into the list passed in.
        assertTrue(AppHost.texts(host.top().getWindow().getDecorView(), new ArrayList<>()).contains("Premium"));

        List<VpnStatus.ConnectionStatus> levels = new ArrayList<>();
        // The listener records every level reported from here on, so reaching LEVEL_CONNECTED is
        // seen even if more states follow.
        VpnStatus.addStateListener((state, message, resId, level) -> levels.add(level));
        levels.clear(); // the state reported on adding
        // Ad log lines are counted before the tap. An equal count afterwards means the connect
        // showed no ad.
        int adsShown = adsShown();
        host.top().findViewById(R.id.click_acceptor).performClick();
        until(() -> levels.contains(VpnStatus.ConnectionStatus.LEVEL_CONNECTED), 5);
        assertEquals(adsShown, adsShown());
    }

    private static int adsShown() {
        // Each MobileAds log line that starts with "showing" counts as one ad shown.
        return (int) ShadowLog.getLogsForTag("MobileAds").stream().filter(l -> l.msg.startsWith("showing")).count();
    }

    @Test
    @Config(shadows = RemoteConfigDefaults.class)
    public void eachPaywallVariantShowsItsLayoutAndPricesAndTheShippedStoreLeavesItUnpaid() {
        // Each row holds the variant followed by texts that must appear. The rows differ in
        // length, and A has three texts while C has two.
        String[][] shown = {
                {"A", app.getString(R.string.paywall_title), app.getString(R.string.paywall_summary_2, "3.33 $", "39.99 $"), "9.99 $"},
                {"B", app.getString(R.string.paywall_subtitle), app.getString(R.string.days_3_then_x_week, "2.99 $"),
                        app.getString(R.string.subs_auto_renew_one_week_descr, "2.99 $")},
                {"C", app.getString(R.string.paywall_subtitle), app.getString(R.string.paywall_pay_option_subtitle_C, "9.99 $")},
        };
        // hidden[i] must not appear for shown[i]. For example, A must not show the subtitle that B
        // and C both show.
        String[] hidden = {app.getString(R.string.paywall_subtitle), "No ads", "4.99 $"};
        for (int i = 0; i < shown.length; i++) {
            String variant = shown[i][0];
            // What the remote config holds, and the purchase variant SplashActivity stores from it.
            RemoteConfigDefaults.xml = "<defaultsMap><entry><key>purchase_variant</key><value>" + variant
                    + "</value></entry><entry><key>paywall_variant</key><value>" + variant + "</value></entry></defaultsMap>";
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("purchase_variant", variant).commit();
            openPaywallFromMain();
            List<String> texts = AppHost.texts(host.top().getWindow().getDecorView(), new ArrayList<>());
            // The failure message carries the variant and all collected texts, so a mismatch shows
            // what was actually rendered.
            assertTrue(variant + " " + texts, texts.containsAll(Arrays.asList(shown[i]).subList(1, shown[i].length)));
            assertFalse(variant + " " + texts, texts.contains(hidden[i]));
            // Every paywall except the last is closed, so the final step taps subscribe on variant
            // C's screen.
            if (i < shown.length - 1) {
                host.top().findViewById(R.id.paywall_closeBtn).performClick();
                until(() -> host.top() instanceof MainActivity, 5);
            }
        }

        // Variant C buys its monthly trial; the shipped store ends every flow unpaid.
        Activity paywall = host.top();
        paywall.findViewById(R.id.subscribeBtn).performClick();
        // runFor(1000) gives the billing flow time to run. The BillingClient log line proves the
        // flow reached the monthly trial product.
        host.runFor(1000);
        assertTrue(ShadowLog.getLogsForTag("BillingClient").stream().anyMatch(l -> l.msg.startsWith("purchase flow for s_premium_1m_t")));
        // The same paywall is still in front, not finishing, with no processing dialog and no
        // purchase on the server, so an unpaid flow leaves the paywall as it was.
        assertSame(paywall, host.top());
        assertFalse(paywall.isFinishing());
        assertNull(processingDialog(paywall));
        assertTrue(server.device(token()).account.purchases.isEmpty());
    }

    /**
     * Gives the app's remote config defaults resource (which the Remote Config stand-in reads as
     * the active values) the content set here; every other XML resource is the packaged one.
     */
    @Implements(Resources.class)
    public static class RemoteConfigDefaults extends ShadowResources {
        /**
         * The field is static so a test can set it before the resource loads. When it is null, the
         * packaged resource is used.
         */
        static String xml;

        @Implementation
        @Override
        protected XmlResourceParser loadXmlResourceParser(int id, String type) {
            // Only remote_config_defs is replaced, and only while xml is set.
            if (id != R.xml.remote_config_defs || xml == null) return super.loadXmlResourceParser(id, type);
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new StringReader(xml));
                // Xml.newPullParser gives only an XmlPullParser, so a dynamic proxy presents it as
                // an XmlResourceParser. Each call is forwarded by name and parameter types to the
                // matching XmlPullParser method, while close returns null without being forwarded.
                return (XmlResourceParser) Proxy.newProxyInstance(XmlResourceParser.class.getClassLoader(),
                        new Class<?>[]{XmlResourceParser.class}, (proxy, method, args) -> method.getName().equals("close")
                                ? null : XmlPullParser.class.getMethod(method.getName(), method.getParameterTypes()).invoke(parser, args));
            } catch (Exception e) {
                // Parser setup failures surface as an unchecked exception, so the override keeps
                // the signature of the method it replaces.
                throw new IllegalStateException(e);
            }
        }
    }
}
