/*
 * Shows the user's plan, access and data text from the fragment arguments, plus five action
 * buttons whose clicks go to the host activity through Callbacks. The premium flag starts from the
 * arguments and is then replaced by the billing view model's purchases LiveData, where any record
 * means premium. Each change reruns setButtonVisibility. For non-premium users, updateTimer
 * rewrites the access line with a countdown. newInstance builds the arguments and adds the
 * fragment to the back stack.
 */
package com.galnevik.sellanor.gui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.sellanor.sellanor.R;
import com.galnevik.common.billing.BillingViewModel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class ProfileFragment extends BaseLoaderFragment {
    public static final String TAG = "com.galnevik.sellanor.gui.ProfileFragment";
    private static final String ARG_VPN_PLAN = "plankey";
    private static final String ARG_VPN_ACCESS = "accesskey";
    private static final String ARG_VPN_DATA = "datakey";
    private static final String ARG_TOKEN = "tokenkey";
    private static final String ARG_PREMIUM = "ispremium";

    private final DateFormat mTimerDateFormatWithColon = new SimpleDateFormat("mm:ss", Locale.getDefault());
    private final Date mTimerDate = new Date();

    /**
     * A no-op Callbacks held whenever no activity is attached, so mCallbacks is never null when a
     * click arrives.
     */
    private static final DummyCallbacks DUMMY_CALLBACKS = new DummyCallbacks();

    private Callbacks mCallbacks = DUMMY_CALLBACKS;
    private TextView mUpgradeButton = null;
    private TextView mFreeMegabyteButton = null;
    private TextView mSupportButton = null;
    private TextView mConnectMoreDevicesButton = null;
    private TextView mUpgradeOptionsButton = null;
    private TextView mVpnAccessTextView = null;
    private String mVpnPlan = null;
    private String mVpnAccess = null;
    private String mVpnData = null;
    private String mToken = null;
    private boolean mPremium = false;
    /**
     * Its purchases LiveData, observed in onCreate, decides the premium flag after start-up.
     */
    private BillingViewModel billingViewModel = new BillingViewModel();
    /**
     * The fixed English locale keeps the timer's digits the same whatever the device locale.
     */
    DateFormat colonFormat = new SimpleDateFormat("mm:ss", Locale.ENGLISH);
    DateFormat spaceFormat = new SimpleDateFormat("mm ss", Locale.ENGLISH);
    {
        // The remaining time is a duration, so it is formatted without a zone offset.
        colonFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        spaceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    /**
     * Reused by every updateTimer call; only its time value changes.
     */
    Date date = new Date();
    @Override
    protected final int getLayoutId() {
        return R.layout.fragment_profile;
    }

    @Override
    protected final int getBackgroundId() {
        return R.color.nup_bg_window;
    }


    private final DateFormat mTimerDateFormat = new SimpleDateFormat("mm ss", Locale.getDefault());

    @Override
    protected final void onCreateWidgets(View rootView, View.OnClickListener listener) {
        super.onCreateWidgets(rootView, listener);
        mUpgradeButton = rootView.findViewById(R.id.upgrade_btn);
        mFreeMegabyteButton = rootView.findViewById(R.id.free_mb_btn);
        mSupportButton = rootView.findViewById(R.id.support_req_btn);
        mConnectMoreDevicesButton = rootView.findViewById(R.id.connect_more_devs_btn);
        mUpgradeOptionsButton = rootView.findViewById(R.id.upgrade_options_btn);

        mUpgradeButton.setOnClickListener(listener);
        mFreeMegabyteButton.setOnClickListener(listener);
        mSupportButton.setOnClickListener(listener);
        mConnectMoreDevicesButton.setOnClickListener(listener);
        mUpgradeOptionsButton.setOnClickListener(listener);

        TextView planView = rootView.findViewById(R.id.profile_vpn_plan_val);
        planView.setText(mVpnPlan);
        mVpnAccessTextView = rootView.findViewById(R.id.profile_vpn_access_val);
        mVpnAccessTextView.setText(mVpnAccess);
        TextView dataView = rootView.findViewById(R.id.profile_vpn_data_val);
        dataView.setText(mVpnData);

        // Applies the premium flag read from the arguments before any purchase update arrives.
        setButtonVisibility();
    }

    private void setButtonVisibility() {
        // Premium users see "connect more devices"; everyone else sees upgrade, free megabytes and
        // upgrade options. The support button is left visible in both cases.
        mConnectMoreDevicesButton.setVisibility(mPremium ? View.VISIBLE : View.GONE);
        mUpgradeButton.setVisibility(mPremium ? View.GONE : View.VISIBLE);
        mFreeMegabyteButton.setVisibility(mPremium ? View.GONE : View.VISIBLE);
        mUpgradeOptionsButton.setVisibility(mPremium ? View.GONE : View.VISIBLE);
    }

    @Override
    protected final void onDestroyWidgets() {
        // Clearing this first makes updateTimer return early once the widgets are gone.
        mVpnAccessTextView = null;
        mUpgradeOptionsButton.setOnClickListener(null);
        mConnectMoreDevicesButton.setOnClickListener(null);
        mSupportButton.setOnClickListener(null);
        mFreeMegabyteButton.setOnClickListener(null);
        mUpgradeButton.setOnClickListener(null);

        mUpgradeOptionsButton = null;
        mConnectMoreDevicesButton = null;
        mSupportButton = null;
        mFreeMegabyteButton = null;
        mUpgradeButton = null;
        super.onDestroyWidgets();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement Callbacks; otherwise attaching fails at once.
        if (!(context instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = (Callbacks) context;
    }

    @Override
    public final void onDetach() {
        // Goes back to the no-op callbacks so clicks after detach reach nothing.
        mCallbacks = DUMMY_CALLBACKS;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {

        super.onCreate(arguments, savedInstanceState);
        // Each read uses the current field as its default, so a missing key leaves the value null,
        // or false for the premium flag.
        mVpnPlan = arguments.getString(ARG_VPN_PLAN, mVpnPlan);
        mVpnAccess = arguments.getString(ARG_VPN_ACCESS, mVpnAccess);
        mVpnData = arguments.getString(ARG_VPN_DATA, mVpnData);
        mToken = arguments.getString(ARG_TOKEN, mToken);
        mPremium = arguments.getBoolean(ARG_PREMIUM, mPremium);
        // The observer is bound to the fragment's lifecycle; an empty list sets non-premium and
        // any other list sets premium, overriding the argument value.
        billingViewModel.getPurchases().observe(this, purchaseHistoryRecords -> {
            if (purchaseHistoryRecords.isEmpty()) {
                mPremium = false;
            } else {
                mPremium = true;
            }
            setButtonVisibility();
        });

    }

    @Override
    protected final void onClickWidget(int widgetId) {
        super.onClickWidget(widgetId);
        // Each known button id maps to one callback; any other id is only logged.
        switch (widgetId) {
            case R.id.upgrade_btn:
                mCallbacks.onUpgradeVPNPlanClicked();
                break;
            case R.id.upgrade_options_btn:
                mCallbacks.onUpgradeOptionsClicked2();
                break;
            case R.id.connect_more_devs_btn:
                mCallbacks.onConnectMoreDevicesButtonClicked();
                break;
            case R.id.free_mb_btn:
                mCallbacks.onFreeMegabytesButtonClicked();
                break;
            case R.id.support_req_btn:
                mCallbacks.onSupportButtonClicked();
                break;
            default:
                Log.wtf(TAG, "What the widget?");
        }
    }

    public final void updateTimer(int left, boolean showColon) {
        // Nothing is drawn when the view is gone or the user is premium, since premium users have
        // no countdown.
        if (mVpnAccessTextView == null || mPremium) {
            return;
        }

        // left is in milliseconds and tenths is its tenths digit. For example, 83450 gives
        // "01:23" and 4.
        int millisPart = left % 1000;
        int tenths = millisPart / 100;

        // Formatting in UTC treats left as a plain duration; mm only counts minutes within an
        // hour, so 3,661,000 ms shows as "01:01".
        date.setTime(left);
        String dateFormated = showColon ? colonFormat.format(date) : spaceFormat.format(date);
        // The preffix_left string receives the formatted time and the tenths digit as its two
        // format arguments.
        mVpnAccessTextView.setText(getString(R.string.preffix_left, dateFormated, tenths));
    }

    /**
     * Packs the five values into the arguments and adds the fragment to containerId under TAG,
     * with the back-stack name "profile", so Back removes it. commit() only schedules the
     * transaction, so the returned fragment is not yet attached.
     */
    public final static ProfileFragment newInstance(FragmentManager fragmentManager, int containerId, String planText, String accessText, String dataText, String token, boolean premium) {
        final Bundle bundle = new Bundle();
        bundle.putString(ARG_VPN_PLAN, planText);
        bundle.putString(ARG_VPN_ACCESS, accessText);
        bundle.putString(ARG_VPN_DATA, dataText);
        bundle.putString(ARG_TOKEN, token);
        bundle.putBoolean(ARG_PREMIUM, premium);

        final ProfileFragment fragment = (ProfileFragment) (new ProfileFragment()).withArguments(bundle);
        fragmentManager.beginTransaction()
                .add(containerId, fragment, TAG)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack("profile")
                .commit();
        return fragment;
    }

    /**
     * Must be implemented by the hosting activity; onClickWidget invokes one method for each
     * button.
     */
    public interface Callbacks {
        void onUpgradeVPNPlanClicked();

        void onUpgradeOptionsClicked2();

        void onConnectMoreDevicesButtonClicked();

        void onFreeMegabytesButtonClicked();

        void onSupportButtonClicked();
    }

    private final static class DummyCallbacks implements Callbacks {
        @Override
        public final void onUpgradeVPNPlanClicked() {
        }

        @Override
        public final void onUpgradeOptionsClicked2() {
        }

        @Override
        public final void onConnectMoreDevicesButtonClicked() {
        }

        @Override
        public final void onFreeMegabytesButtonClicked() {
        }

        @Override
        public final void onSupportButtonClicked() {
        }
    }
}
