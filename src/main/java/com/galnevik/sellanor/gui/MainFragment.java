/*
 * Runs the main VPN screen: it gets a token and a server map from the server, downloads keys for
 * the chosen server, imports the OpenVPN config into a profile, and starts or stops OpenVPNService
 * through intents and binding. VpnStatus state callbacks set mConnectingStatus, and updateUi maps
 * it to a connected, connecting or disconnected look and decides whether to show the not-connected
 * notification. Quota LiveData updates set the premium flag, the restriction type and the plan
 * labels; a restriction type above zero closes the VPN while the fragment is resumed. The token,
 * the selected server name and the server map are shared across these paths and are kept in the
 * "store" SharedPreferences and the saved state. The chain is onAttach (inject, bind a running
 * service), onCreate (restore state), onCreateWidgets (build views, send auth), the auth answer,
 * setCurrentServer, the keys download and finally doImport.
 */
package com.galnevik.sellanor.gui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import com.caltefen.appresources.OurAppDialog;
import com.google.android.gms.ads.AdRequest;
import com.sellanor.sellanor.R;
import com.galnevik.baseui.BaseFragment;
import com.galnevik.common.billing.BillingNetwork;
import com.galnevik.common.billing.BillingViewModel;
import com.galnevik.sellanor.Application;
import com.galnevik.sellanor.FCMHelper;
import com.galnevik.sellanor.NotificationsManager;
import com.galnevik.sellanor.PreferencesManager;
import com.galnevik.sellanor.RateDialog;
import com.galnevik.sellanor.ServAnswer;
import com.galnevik.sellanor.ServAnswer.ServerDescription;
import com.galnevik.sellanor.ServDataExchanger;
import com.galnevik.sellanor.ServDataExchanger.FreeTraffOptions;
import com.galnevik.sellanor.adv.AdWorker;
import com.galnevik.sellanor.core.ConfigParser;
import com.galnevik.sellanor.core.ConfigParser.ConfigParseError;
import com.galnevik.sellanor.core.OpenVPNService;
import com.galnevik.sellanor.core.OpenVPNService.LocalBinder;
import com.galnevik.sellanor.core.ProfileManager;
import com.galnevik.sellanor.core.VPNLaunchHelper;
import com.galnevik.sellanor.core.VpnProfile;
import com.galnevik.sellanor.core.VpnStatus;
import com.galnevik.sellanor.core.VpnStatus.ConnectionStatus;
import com.galnevik.sellanor.network.QuotaProvider;
import com.galnevik.sellanor.network.URLOptionResolver;
import com.galnevik.sellanor.network.models.QuotaStatus;
import com.galnevik.sellanor.util.Purchase;
import com.galnevik.sellanor.viewmodels.ViewModelProviderFactory;

import de.blinkt.openvpn.core.NativeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.inject.Inject;

public class MainFragment extends BaseFragment
		implements DialogInterface.OnClickListener, VpnStatus.StateListener, VpnStatus.ByteCountListener,
		Handler.Callback, IIsPremiumListener {
	/**
	 * Names of files in the app's files directory; loadData reads the four key and certificate
	 * files and doImport parses CONFIG_VPN.
	 */
	static final String CA_CERT = "ca-cert.pem";
	static final String CLIENT_CERT = "client_1.cert";
	static final String CLIENT_KEY = "client_1.key";
	static final String TA_KEY = "ta.key";
	static final String CONFIG_VPN = "config-tls.ovpn";
	/**
	 * onStart passes this flag to updateUi and then sets it back to true, so a false value affects
	 * only the next onStart; volatile makes a write from another thread visible here.
	 */
	public static volatile boolean KEEP_CHECK = true;
	
	private static final boolean DEBUG = false;
	private static final String TAG = MainFragment.class.getName();
	
	/**
	 * Keys used both in the saved-state Bundle and in the "store" SharedPreferences.
	 */
	static final String PREMIUM_KEY = "ispremium";
	private static final String SERV_LST_KEY = "srvlst";
	private static final String CUR_SRV_KEY = "curserv";
	/**
	 * No-op Callbacks held in mCallbacks while the fragment is detached, so calls on mCallbacks do
	 * not need a null check.
	 */
	private static final MainFragment.Callbacks DUMMY_CALLBACKS = new DummyCallbacks();
	public static final int PRICE_50_8 = 0;
	public static final int PRICE_35_8 = 1;
	public static final int PRICE_70_8 = 2;

	public static final String GOT_PREMIUM_ACTION = "got_premium_action";
	private static final String TOKEN_KEY = "token";
	/**
	 * Request codes checked in onActivityResult; START_VPN_PROFILE tags the system VPN consent
	 * activity started by openVPN.
	 */
	static final int RC_REQUEST = 10001;
	static final int START_VPN_PROFILE = 70;
	/**
	 * "%-14s" pads the first value to 14 characters, left-aligned; "%36s" right-aligns the second
	 * value in 36 characters.
	 */
	private static final String LOG_FORMAT_CONNECTION_STEP = "%-14s %36s";
	public interface ConnectBtnClickListener {
		void onConnectBtnClicked();
	}

	private static final String FIREBASE_ANNUAL_USER = "annual_user";
	private static final String FIREBASE_MOUNTLY_USER = "mountly_user";
	private static final String FIREBASE_FREE_USER = "free_user";
	private static final String FIREBASE_TRIAL_USER = "trial_user";

	private static final String FIREBASE_USER_TYPE = "android_user_type";

	private NetworkServicesViewModel networkServicesViewModel;
	@Inject ViewModelProviderFactory viewModelFactory;
	@Inject QuotaProvider quotaProvider;
	@Inject URLOptionResolver urlOptionResolver;
	@Inject BillingNetwork billingNetwork;

	/**
	 * Replaced by the host activity in onAttach and reset to DUMMY_CALLBACKS in onDetach.
	 */
	private Callbacks mCallbacks = DUMMY_CALLBACKS;
	
	private TextView mAccessVal;
	private TextView mDataVal;
	private TextView mVpnPlanVal;
	
	private ImageView mUnsafeWifiIco;
	private TextView mUnsafeAppsIco;

	private ImageView mBlockedSitesIco;
	private TextView mCurrentServerLbl;
	/**
	 * Server descriptions keyed by server name; stays null until onCreate restores it or an auth
	 * answer arrives, and the server list click is ignored while it is null or empty.
	 */
	private HashMap<String, ServAnswer.ServerDescription> mServersMap;
	/**
	 * Three core threads; onStop shuts it down and sets it to null, so every later use checks for
	 * null first.
	 */
	private ScheduledThreadPoolExecutor mQuotaTaskExecutor = new ScheduledThreadPoolExecutor(3);
	private String mVpnPlan = "";
	private String mVpnAccess = "";
	private String mVpnData = "";
	public String mToken = "";
	/**
	 * onCreate overwrites this initial true value from the saved state or from the "store"
	 * preferences, where the default is false.
	 */
	private boolean mIsPremium = true;
	String mPromoMonthlyPrice = "";
	String mMonthlyPrice = "";
	String mAnnualPrice_35 = "";
	String mAnnualPrice_50 = "";
	String mAnnualPrice_70 = "";

	long mPromoMicrosMonthlyPrice;
	long mMicrosAnnualPrice_35;
	long mMicrosAnnualPrice_50;
	long mMicrosAnnualPrice_70;
	long mMicrosMonthlyPrice;

	private BroadcastReceiver mNetworkChangeReceiver;

	private BroadcastReceiver mFlightModeReceiver;
	
	private ProgressDialog mPrgDialog;

	private IMainFragmentActionsListener mActionsListener;
	/**
	 * Counts nested setWaitScreen(true) calls, so one progress dialog covers overlapping requests.
	 */
	private int mWaitScreenCounter;
	/**
	 * Weak reference to the host activity set in onAttach; callbacks cast it to Activity and
	 * return early once it has been cleared.
	 */
	private WeakReference<Context> mContext;
	private AlertDialog mErrorDlg;
	/**
	 * 2000 means no pending error; 2001 is set when auth returns nothing, 2002 when the keys
	 * download fails and 2003 when initApp finds no network. onClick uses the value to pick the
	 * retry.
	 */
	private int mErrorCode = 2000;

	/**
	 * Set by openVPN and by onAttach when the service is already running, and cleared by closeVPN;
	 * while it is true, the server list shows a message dialog instead of opening.
	 */
	private boolean mOpenVpnConnected = false;

	private ImageView mNetButtonBackground;

	private LinearLayout mConnectionProgressContainer;

	private ImageView mConnectionProgressImage;
	private Animation mConnectionAnimation;
	private LinearLayout mConnectionDisconnectContainer;

	private TextView mConnectThroughLbl;

	private LinearLayout mConnectionConnectContainer;

	private View mNetButton;

	private View mProfileInfo;
	/**
	 * Profile built by doImport; null after a failed read or parse. loadData, openVPN's start path
	 * and closeVPN's disconnect intent all read it.
	 */
	private VpnProfile mResult;
	
	/**
	 * Set when the selected server has accessLevel 1 and the user is not premium; the next
	 * setCurrentServer call with a server map clears it and returns before picking a server or
	 * downloading keys.
	 */
	private boolean mIsSetingPrevKeys = false;

	/**
	 * Last level reported through updateState; it chooses the button action, the UI state and the
	 * notification.
	 */
	private ConnectionStatus mConnectingStatus = ConnectionStatus.UNKNOWN_LEVEL;

	private AlertDialog mChngServDlg;
	/**
	 * Last status drawn by updateUi; an equal status skips the redraw, and createMainForm sets
	 * UNKNOWN_LEVEL.
	 */
	private ConnectionStatus mPrevStatus = null;

	private boolean mIsFlightMode = false;

	private String mSelSrvName = "";

	private FCMHelper fcmHelper = null;
	private String fcmToken = "";
	
	public FreeTraffOptions mFreeTraffOpt = new FreeTraffOptions();
	
	/**
	 * When true, createMainForm shows the connecting look and fires the connect click instead of
	 * drawing the disconnected state; updateUi clears it once the status is connected or
	 * connecting.
	 */
	private boolean mExecNetButtonClick = false;
	
	private AdWorker mRewardWorker = null;
	
	private NotificationsManager mNotifications = null;
	
	/**
	 * dataHash of the last auth answer applied; it is sent with each auth request, and an equal
	 * non-zero hash in the answer makes mAuthListener skip re-applying the data.
	 */
	private int mServerAnswerHash = 0;
	/**
	 * Main-looper handler used to post restriction updates from quota status changes.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private TextView mUpgradePlanButton = null;
	private final int PAYWALL_REQUEST_CODE = 454;


	/**
	 * Reward ad availability taken from the reward worker in createMainForm.
	 */
	private LiveData<Boolean> isRewardAdLoadedData;

	/**
	 * Acts only on a change. On pause it records the current restriction type as handled; on
	 * resume it lets invalidateRestrictState react to a type that changed while paused and
	 * refreshes the access text.
	 */
	private void setResumed(boolean isResumed) {
		if (this.isResumed == isResumed)
			return;

		this.isResumed = isResumed;

		if (!isResumed) {
			mPrePauseRestrictType = mCurrentRestrictType;
		} else {
			invalidateRestrictState();
			invalidateTimer();
		}
	}

	/**
	 * Ignores an unchanged value so the restriction callback and closeVPN run once per change.
	 */
	private void setCurrentRestrictType(int currentRestrictType) {
		if (this.mCurrentRestrictType == currentRestrictType)
			return;

		this.mCurrentRestrictType = currentRestrictType;
		invalidateRestrictState();
	}

	/**
	 * mPrePauseRestrictType holds the last type acted on. Example: paused at 0, quota then reports
	 * 2, invalidation is skipped while paused, and on resume 0 differs from 2, so the host is told
	 * and the VPN closes. A change back to 0 is only recorded.
	 */
	private void invalidateRestrictState() {
		if (!isResumed)
			return;

		if (mPrePauseRestrictType != mCurrentRestrictType) {
			mPrePauseRestrictType = mCurrentRestrictType;

			if (mCurrentRestrictType > 0) {
				mCallbacks.onClickedWhithRestrictions(mCurrentRestrictType);
				closeVPN();
			}
		}
	}

	/**
	 * Premium users get "unlimited" in mVpnAccess without a view update here. Free users at
	 * restriction 2 or 3 get the zero-left text and return early, and any other free case shows
	 * the current mVpnAccess.
	 */
	private void invalidateTimer() {
		if (mIsPremium) {
			mVpnAccess = "unlimited";
		} else {
			if (mCurrentRestrictType == 2
					|| mCurrentRestrictType == 3) {
				mVpnAccess = getString(R.string.preffix_0_left);
				return;
			}

			mAccessVal.setText(mVpnAccess);
		}

	}

	/**
	 * The current quota restriction type; 0 means no restriction.
	 */
	public final int getCurrentRestrictType() {
		return mCurrentRestrictType;
	}

	/**
	 * restrict_type_id from the latest quota status; any value above zero stops non-premium users
	 * from connecting and closes an open VPN.
	 */
	private int mCurrentRestrictType;
	private int mPrePauseRestrictType = 0;
	private boolean isResumed = true;

	/**
	 * Called back from the server list screen, which receives this fragment as its
	 * IIsPremiumListener; it re-runs auth and refreshes the server label.
	 */
	@Override
	public void gotIsPremium() {
		reloadServersList();
	}

	/**
	 * Observer for quota status. It stores plan, data, access, premium and free-traffic flags in
	 * fields, then refreshes the labels and the upgrade buttons on the UI thread when the fragment
	 * is visible.
	 */
	private void updateUIonNewQuotaStatus(QuotaStatus quotaStatus) {

		Log.d(TAG, "statusUpdateTest: updateUIonNewQuotaStatus()");

		// Posted rather than run at once; when this runs on the main thread, the UI block below
		// executes first and still reads the previous restriction type.
		handler.post(() -> {
			setCurrentRestrictType(quotaStatus.restrict_type_id);
		});

		// An is_premium of "0" or "" means not premium and any other string means premium; for
		// example "1" gives true.
		boolean tempPremium = !quotaStatus.is_premium.equals("0") && !quotaStatus.is_premium.equals("");

		// The preference is written only when the flag changes.
		if (mIsPremium != tempPremium) {
			final Context context = mContext.get();
			if (context != null) {
				SharedPreferences editPref = context.getSharedPreferences("store", Context.MODE_PRIVATE);
				SharedPreferences.Editor edtPrefEditor = editPref.edit();
				edtPrefEditor.putBoolean(PREMIUM_KEY, tempPremium);
				edtPrefEditor.apply();
			}
		}

		mIsPremium = tempPremium;
		mVpnPlan = quotaStatus.plan;
		mVpnData = quotaStatus.data;
		mVpnAccess = quotaStatus.access;

		// A status with no intent keeps the previous free-traffic flags.
		if (quotaStatus.intent != null) {
			mFreeTraffOpt.isFbTrafrought = quotaStatus.intent.fb == 1;
			mFreeTraffOpt.isMailTrafrought = quotaStatus.intent.email == 1;
			mFreeTraffOpt.isRateTrafBrought = quotaStatus.intent.rate == 1;
			mFreeTraffOpt.isTwTrafrought = quotaStatus.intent.tw == 1;
		}
		System.out.println("MainFragment.enclosing_method()");
		// The context comes from onAttach, where it is the MainActivity, so the cast holds while
		// the reference is alive.
		final Activity act = (Activity) mContext.get();
		if (act == null) {
			System.err.println("Loss context");
			return;
		}
		act.runOnUiThread(() -> {
			// Off-screen updates stop here; the fields are already updated, and createMainForm
			// shows them when the view is built.
			if (!isVisible())
				return;

			invalidateTimer();

			if (mCallbacks != null) {
				if (mIsConnected)
					mCallbacks.onConnectedToSession();
				else
					mCallbacks.onDisconnectFromSession();

			}

			Log.d(TAG, "statusUpdateTest: set values");
			Log.d(TAG, "statusUpdateTest: mVpnData = " + mVpnData);
			mVpnPlanVal.setText(mVpnPlan);
			mAccessVal.setText(mVpnAccess); // updating Timer
			mDataVal.setText(mVpnData);

			// The options menu is offered only when show_ad is 1.
			setHasOptionsMenu(quotaStatus.show_ad == 1);

			// Premium shows the profile block and hides the upgrade buttons; otherwise the upgrade
			// buttons are shown and the profile block keeps its current visibility.
			if (mIsPremium) {
				mProfileInfo.setVisibility(View.VISIBLE);
				mUpdateBtnsLo.setVisibility(View.GONE);
			} else
				mUpdateBtnsLo.setVisibility(View.VISIBLE);
			System.out.println("MainFragment.enclosing_method()2");
		});
	}

	/**
	 * Simulates a button press through the same listener, so the premium and restriction checks
	 * there still apply; it does nothing before the view exists.
	 */
	public void clickConnectBtb() {
		if (mNetButtClickListener != null && mNetButton != null)
			mNetButtClickListener.onClick(mNetButton);
	}
	

	private LinearLayout mUpdateBtnsLo;

	/**
	 * The action depends on mConnectingStatus. Any connecting-like level asks to cancel, connected
	 * disconnects, and every other level starts a connection.
	 */
	private void connectBtnAction() {
		if (mConnectingStatus == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED
				|| mConnectingStatus == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET
				|| mConnectingStatus == ConnectionStatus.LEVEL_NONETWORK
				|| mConnectingStatus == ConnectionStatus.LEVEL_VPNPAUSED) {
			Log.d("NET BUTTON CLICK", "CONNECTING STATE");
			closeVPNwithDialog();
		} else if (mConnectingStatus == ConnectionStatus.LEVEL_CONNECTED) {
			Log.d("NET BUTTON CLICK", "CONNECTED STATE");
			Application.sendEvent(getActivity(), "Button", "disconnected click", "");
			// The rate dialog takes precedence; only when it is not shown are ads flagged for
			// non-premium users.
			if (!showRateDialogIfConditionOk()) {
				mNeedShowAds = !mIsPremium;
			}
			closeVPN();
			
		} else {

			// Remembered so that handleMessage can call connectVPN again when connectivity
			// returns; onNoInternetAlertCancel clears it.
			mShouldConnect = true;
			connectVPN();

		}
	}

	private boolean mNeedShowAds = false;

	/**
	 * Premium users go straight to openVPN. Free users first get a reward ad, which receives
	 * openAction to run afterwards; if no ad could be shown but one is loaded, openVPN runs
	 * directly; otherwise the own-apps dialog opens the VPN when it closes.
	 */
	private void connectVPN() {
		Log.d("NET BUTTON CLICK", "NOT CONNECTED STATE");
		Application.sendEvent(getActivity(), "Button", "connected click", "");
		MainActivity.writeSelectedServer(getActivity(), mSelSrvName);
		
		Runnable openAction = () -> openVPN();

		if (mIsPremium) {
			openVPN();

		} else if (mRewardWorker != null && mRewardWorker.showRewardAd(getActivity(), openAction, true,
				getString(R.string.reward_ad_dlg_title))) {
			// the reward ad is shown and gets openAction
		} else if (mRewardWorker != null && mRewardWorker.isAdLoaded()) {
			openVPN();
		} else {
			final OurAppDialog dialog = OurAppDialog.Companion.show(requireActivity().getSupportFragmentManager());
			((Application) getContext().getApplicationContext()).getFirebaseAnalytics().logEvent("app_wall_show", null);
			dialog.setListener(() -> {
				((Application) getContext().getApplicationContext()).getFirebaseAnalytics().logEvent("closed_our_app_dialog", null);
				openVPN();
			});
		}

	}

	private String SEND_PURCHASE_URL;

	/**
	 * Scans the running services for OpenVPNService by class name; returns false while detached.
	 */
	private boolean isServiceRunning() {
		if (getActivity() == null)
			return false;
		ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (OpenVPNService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Injection runs before super.onAttach so the injected fields are ready for the rest of
	 * attach. The context must be a MainActivity that also implements Callbacks; the cast throws
	 * otherwise and the instanceof check throws IllegalStateException.
	 */
	@Override
	public final void onAttach(Context context) {
		Application.getAppComponent().inject(this);
		super.onAttach(context);

		MainActivity activity = (MainActivity) context;

		mPreferences = ((Application) activity.getApplication()).getPreferences();

		mActionsListener = activity;
		mContext = new WeakReference<Context>(activity);

		// The two %s slots take the token and the purchase info, in that order.
		SEND_PURCHASE_URL = urlOptionResolver.getTunOpt() + "subscribe?token=%s&info=%s";

		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks)activity;

		// If the VPN service already runs, binding fills mService through mConnection and the
		// state is marked connected, so the first draw shows the connected look.
		if (isServiceRunning()) {
			Intent intent = new Intent(getActivity(), OpenVPNService.class);
			intent.setAction("de.blinkt.openvpn.START_SERVICE");
			getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			mOpenVpnConnected = true;
			mConnectingStatus = ConnectionStatus.LEVEL_CONNECTED;
		}

		((Application) getContext().getApplicationContext()).getFirebaseAnalytics().logEvent("main_screen_show", null);
	}

	@Override
	public final void onDetach() {
		// Later calls on mCallbacks go to the no-op object, and mPreferences becomes null, which
		// mAuthListener checks.
		mCallbacks = DUMMY_CALLBACKS;
		mPreferences = null;

		super.onDetach();
	}

	private PreferencesManager mPreferences;
	private boolean mShouldConnect = false;

	/**
	 * persistentState must be non-null. A non-empty bundle restores the token, the server, the
	 * premium flag and the server list; otherwise the values come from the "store" preferences,
	 * where the servers are a name set plus per-name keys.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState, Bundle persistentState) {
		
		super.onCreate(savedInstanceState, persistentState);

		Log.w(TAG, new String(NativeUtils.getOptions()));
		
		mNotifications = ((Application) getActivity().getApplication()).getNotifications();

		networkServicesViewModel = new ViewModelProvider(this, viewModelFactory).get(NetworkServicesViewModel.class);

		startDetectConnection();

		if (!persistentState.isEmpty()) {
			mToken = persistentState.getString(TOKEN_KEY);
			mSelSrvName = persistentState.getString(CUR_SRV_KEY);
			mIsPremium = persistentState.getBoolean(PREMIUM_KEY);
			// The Bundle path rebuilds the map keyed by each description's name field.
			ArrayList<ServerDescription> servsList = persistentState.getParcelableArrayList(SERV_LST_KEY);
			mServersMap = new HashMap<String, ServAnswer.ServerDescription>();
			for (ServerDescription desc : servsList) {
				mServersMap.put(desc.name, desc);
			}
		} else {
			SharedPreferences editPref = getActivity().getSharedPreferences("store", Context.MODE_PRIVATE);
			mToken = editPref.getString(TOKEN_KEY, "");
			mSelSrvName = MainActivity.readSelectedServer(getActivity());
			mIsPremium = editPref.getBoolean(PREMIUM_KEY, false);
			// Keys are built as name plus suffix; for a server "A" they are "Aurl", "Aname", "Aal"
			// and "Aflag", as written by saveServerList.
			Set<String> servers = editPref.getStringSet("servers", null);
			if (servers != null) {
				mServersMap = new HashMap<String, ServerDescription>();
				for (String name : servers) {
					ServAnswer.ServerDescription desc = new ServAnswer.ServerDescription();
					desc.url = editPref.getString(name + "url", "");
					desc.name = editPref.getString(name + "name", "");
					desc.accessLevel = editPref.getInt(name + "al", 0);
					desc.flagName = editPref.getString(name + "flag", "");
					mServersMap.put(name, desc);
				}
			}
		}

		Log.i(TAG, "statusUpdateTest: onCreate() mIsPremium = " + mIsPremium);

		// Reads the quota LiveData's current value, which must already be set, so the labels have
		// text before the first update.
		mVpnPlan = quotaProvider.getQuotaStatus().getValue().plan;
		mVpnAccess = quotaProvider.getQuotaStatus().getValue().access;
		mVpnData = quotaProvider.getQuotaStatus().getValue().data;

		// The airplane-mode flag is read once here; later only the flight-mode receiver changes
		// it.
		mIsFlightMode = MainFragment.isAirplaneModeOn(getActivity());

		mConnectionAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.connection_progress);

		// When offline this records error 2003 and tries to show the error dialog, which appears
		// only if the fragment is visible.
		initApp();

	}

	@Override
	protected void onCreateWidgets(View root, android.view.View.OnClickListener actions) {
		super.onCreateWidgets(root, actions);
		createMainForm(root);
	}

	/**
	 * Routes a click to the matching info screen by comparing view identity with the three warning
	 * icons.
	 */
	private final View.OnClickListener mSecWarnListener = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			if (v == mUnsafeAppsIco)
				mActionsListener.showUnsafeAppsInfo();
			else if (v == mUnsafeWifiIco)
				mActionsListener.showUnsafeWifiInfo();
			else if (v == mBlockedSitesIco)
				mActionsListener.showBlockedSitesInfo();
		}
	};

	/**
	 * While the VPN is marked connected, a single message dialog is shown (a second click while it
	 * shows does nothing); otherwise the server list opens with this fragment as the premium
	 * listener.
	 */
	private final View.OnClickListener mOpenServersListListener = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			if (mServersMap == null || mServersMap.isEmpty())
				return;

			if (mOpenVpnConnected) {
				if (mChngServDlg == null || !mChngServDlg.isShowing()) {
					mChngServDlg = new AlertDialog.Builder(getActivity()).setMessage(R.string.serv_sel_dlg)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									mChngServDlg = null;
								}
							}).create();

					mChngServDlg.show();
				}
			} else {
				mActionsListener.onOpenServersListClicked(mServersMap, mSelSrvName, mIsPremium, MainFragment.this);
			}
		}
	};

	/**
	 * Binds the views and shows the cached plan values, sends auth, then sets the server label or
	 * picks a server. It then either fires the pending connect click or draws the disconnected
	 * state, and finally subscribes to quota and premium LiveData for the view's lifetime.
	 */
	private void createMainForm(View root) {
		Log.d(TAG, "statusUpdateTest: createMainForm()");

		mRewardWorker = ((Application) getActivity().getApplication()).getRewardInterstitialWorker();

		isRewardAdLoadedData = mRewardWorker.isAdAvailable();

		mCurrentServerLbl = root.findViewById(R.id.current_server_lbl);

		root.findViewById(R.id.current_server_container).setOnClickListener(mOpenServersListListener);

		mUpdateBtnsLo = root.findViewById(R.id.upgrade_btns_lo);

		mAccessVal = root.findViewById(R.id.vpn_access_val);
		mDataVal = root.findViewById(R.id.vpn_data_val);
		mVpnPlanVal = root.findViewById(R.id.vpn_plan_val);

		Log.d(TAG, "statusUpdateTest: set values");
		Log.d(TAG, "statusUpdateTest: mVpnPlan = " + mVpnPlan);
		Log.d(TAG, "statusUpdateTest: mVpnData = " + mVpnData);

		mVpnPlanVal.setText(mVpnPlan);
		mAccessVal.setText(mVpnAccess); // updating Timer
		mDataVal.setText(mVpnData);

		mProfileInfo = root.findViewById(R.id.vpn_plan_lbls_container);
		mProfileInfo.setOnClickListener(v -> mActionsListener.openProfile(mToken, mVpnPlan, mVpnAccess, mVpnData, mIsPremium));

		mNetButton = root.findViewById(R.id.click_acceptor);
		mNetButton.setOnClickListener(mNetButtClickListener);

		mNetButtonBackground = root.findViewById(R.id.connection_status_btn);

		mConnectionProgressContainer = root.findViewById(R.id.connection_progess_frame);

		mConnectionDisconnectContainer = root.findViewById(R.id.connection_disconnect_frame);

		mConnectionProgressImage = root.findViewById(R.id.con_btn_status_img);

		mConnectThroughLbl = root.findViewById(R.id.connect_through_lbl);

		mConnectionConnectContainer = root.findViewById(R.id.connection_connect_container);

		mUpgradePlanButton = root.findViewById(R.id.upgrade_btn);

		mUpgradePlanButton.setOnClickListener(v -> {
			((Application) getContext().getApplicationContext()).getFirebaseAnalytics().logEvent("getmore_btn_pressed", null);
			mActionsListener.onUpgradeVPNPlanClicked(mToken, 1);
		});

		root.findViewById(R.id.free_mb_btn)
				.setOnClickListener(v -> mActionsListener.onGetFreeTrafficClicked(mFreeTraffOpt));

		mUnsafeAppsIco = root.findViewById(R.id.unsafe_apps_ico);
		mUnsafeAppsIco.setOnClickListener(mSecWarnListener);
		// Shows the count returned by MainActivity.getApplicationCount as the unsafe-apps badge.
		mUnsafeAppsIco.setText(Integer.toString(MainActivity.getApplicationCount(getActivity())));

		mUnsafeWifiIco = root.findViewById(R.id.unsafe_wifi_ico);
		mUnsafeWifiIco.setOnClickListener(mSecWarnListener);
		mBlockedSitesIco = root.findViewById(R.id.bloced_sites_ico);
		mBlockedSitesIco.setOnClickListener(mSecWarnListener);

		TextView unsafeWifiTxt = root.findViewById(R.id.unsafe_wifi_txt);

		if (mExecNetButtonClick) {
			Log.d("CONNECT", "Main fragment");
			setConnectionState();
		}
		// UNKNOWN_LEVEL here means the next updateUi redraws unless the status itself is
		// UNKNOWN_LEVEL.
		mPrevStatus = ConnectionStatus.UNKNOWN_LEVEL;

		if (!mToken.isEmpty() && mServersMap != null) {
			Log.d("onCreate", "savedInstanceState != null");
		}

		// The answer comes back through mAuthListener, which stores the token and the servers and
		// starts the keys download.
		ServDataExchanger.sendAuth(getActivity(), mToken, urlOptionResolver.getTunOpt(), MainActivity.readReferrer(getActivity()),
				mServerAnswerHash, mAuthListener);
		// An empty name lets setCurrentServer choose one once the server map exists; otherwise the
		// stored name is shown as is.
		if (mSelSrvName.isEmpty()) {
			setCurrentServer();
		} else {
			System.out.println("Init serv - " + mSelSrvName);
			mCurrentServerLbl.setText(mSelSrvName);
		}
		if (mExecNetButtonClick) {
			mNetButtClickListener.onClick(root);
		} else {
			showNotConnectedNotification();
			updateUi(false);
		}


		// Bound to the view lifecycle, so quota updates stop when the view is destroyed and resume
		// for a new view.
		quotaProvider.getQuotaStatus().observe(getViewLifecycleOwner(), this::updateUIonNewQuotaStatus);

		// Only a true value reloads the list; false is ignored.
		networkServicesViewModel.getIsPremium().observe(getViewLifecycleOwner(), isPremium -> {
			if (isPremium) {
				reloadServersList();
			}
		});
	}

	/**
	 * Handles the auth reply. An empty reply hides the wait screen and shows error 2001. Otherwise
	 * it registers for push once, skips an unchanged answer by hash, then stores the token and the
	 * server map, persists the token, selects a server (which starts the keys download) and
	 * redraws.
	 */
	private final ServDataExchanger.OnAuthListener mAuthListener = new ServDataExchanger.OnAuthListener() {
		@Override
		public void onAuth(ServAnswer answer) {

			if (answer == null) {
				setWaitScreen(false);
				mErrorCode = 2001;
				showErrorDialog();
			} else {

				Context context = mContext.get();
				if (context == null)
					return;

				Log.e("PUSH", "Auth completed!");

				// fcmHelper is created only once per fragment and only when Play services are
				// present and the answer has a token; onDestroy clears it.
				if (fcmHelper == null && FCMHelper.checkPlayServices(context) && answer != null && !TextUtils.isEmpty(answer.token)) {
					Log.i("PUSH", "Play services available!");
					fcmHelper = new FCMHelper(context, urlOptionResolver.getTunOpt());
					fcmHelper.checkAndReg(answer.token, (id) -> {
						fcmToken = id;
						Log.i("PUSH", "ID Sent! " + fcmToken);
					});
				}

				// Both hashes must be non-zero to skip: with a stored 0 or an answer hash of 0 the
				// answer is always applied, while 42 against a stored 42 is skipped.
				if (answer.dataHash != 0 && mServerAnswerHash != 0 && answer.dataHash == mServerAnswerHash) {
					if (!((Activity) context).isFinishing()) {
						setWaitScreen(false);
					}
					return;
				} else
					mServerAnswerHash = answer.dataHash;
				
				// The dialog is raised only when no servers were known yet; the unconditional
				// setWaitScreen(false) below balances it, or closes a dialog opened by a retry, or
				// is absorbed by the clamp at zero.
				if (mServersMap == null && !((Activity) context).isFinishing()) {
					setWaitScreen(true);
				}
				mToken = answer.token;

				mServersMap = answer.serversMap;
				// mPreferences is null after onDetach.
				if(mPreferences != null)
					mPreferences.setNewUpgradeFragment(2);

				SharedPreferences editPref = context.getSharedPreferences("store", Context.MODE_PRIVATE);
				SharedPreferences.Editor edtPrefEditor = editPref.edit();

				edtPrefEditor.putString(TOKEN_KEY, mToken);
				edtPrefEditor.apply();
				// Selecting the server starts downloadKeys, whose listener also lowers the wait
				// counter.
				setCurrentServer();

				Log.d("onAuth()", "Starting Quota");

				Log.d("SellaNor", "Server list updated.");
				
				updateUi(false);

				setWaitScreen(false);
			}
		}
	};
	/**
	 * Picks connect or disconnect from the current status, but only while the fragment is added.
	 * Non-premium connect attempts are diverted: a restriction shows an alert, a connecting-like
	 * level asks to cancel, and any other level opens the options dialog. Premium users and
	 * disconnects go through connectBtnAction.
	 */
	private View.OnClickListener mNetButtClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			String signature = TO_CONNECT_ACTION;
			if (isAdded()) {
				if (mConnectingStatus == ConnectionStatus.LEVEL_CONNECTED) {
					signature = TO_DISCONNECT_ACTION;
					((Application) getContext().getApplicationContext()).getFirebaseAnalytics().logEvent("connection_disconect", null);
				} else {
					((Application) getContext().getApplicationContext()).getFirebaseAnalytics().logEvent("connection_started", null);
				}
			}

			if (!mIsPremium && !signature.equals(TO_DISCONNECT_ACTION)) {

				if (mCurrentRestrictType > 0) {
					SVPNDialogFragment.showRestrictAlert(getChildFragmentManager(), mCurrentRestrictType);
				} else if (mConnectingStatus == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED
						|| mConnectingStatus == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET
						|| mConnectingStatus == ConnectionStatus.LEVEL_NONETWORK
						|| mConnectingStatus == ConnectionStatus.LEVEL_VPNPAUSED) {
					closeVPNwithDialog();
				} else {
					showSelectConnectionDialog(true, signature);
				}


				Log.d("NET BUTTON CLICK", "mService = " + mService);
				return;
			} else {
				connectBtnAction();
			}

		}
	};

	/**
	 * Only delegates to BaseFragment.
	 */
	@Override
	protected void onDestroyWidgets() {

		super.onDestroyWidgets();
	}

	/**
	 * A launch with ACTION_MAIN and a true "areb" extra imports the profile and presses connect if
	 * the import produced one.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Intent intent = getActivity().getIntent();
		String action = intent.getAction();
		if (Intent.ACTION_MAIN.equals(action) && intent.getBooleanExtra("areb", false)) {
			doImport();
			Log.d("onStart", "after doImport, mResult = " + mResult);
			if (mResult != null) {
				mNetButtClickListener.onClick(mNetButton);
			}
		}
		updateUi(KEEP_CHECK);
		KEEP_CHECK = true;
	}

	/**
	 * Registers the state, byte-count and connectivity listeners; onPause removes each of them
	 * again, in the reverse order.
	 */
	@Override
	public void onResume() {
		super.onResume();
		setResumed(true);
		resumeDetectConnection();
		VpnStatus.addStateListener(this);
		VpnStatus.addByteCountListener(this);
		statrtNetworkChangingDetection(getActivity().getApplicationContext());
		if (mIsConnected) {
			mCallbacks.onConnectedToSession();
		}

		// Gives the reward worker a chance to reload an ad each time the screen returns.
		if (mRewardWorker != null) {
			mRewardWorker.reloadIfNeeded();
		}
	}

	@Override
	public void onPause() {
		stopNetworkChangingDetection(getActivity().getApplicationContext());
		VpnStatus.removeStateListener(this);
		VpnStatus.removeByteCountListener(this);
		pauseDetectConnection();
		setResumed(false);

		super.onPause();
	}
	
	/**
	 * An executor cannot run again after shutdownNow, so the field is set to null and later code
	 * checks for null.
	 */
	@Override
	public void onStop() {
		if (mQuotaTaskExecutor != null) {
			mQuotaTaskExecutor.shutdownNow();
			mQuotaTaskExecutor = null;
		}
		super.onStop();
	}
	
	/**
	 * Writes the name set plus four keys per server; an empty or null map writes nothing, so
	 * earlier entries remain in the preferences.
	 */
	private void saveServerList(Editor edtPrefEditor) {

		if (mServersMap != null && !mServersMap.isEmpty()) {
			Set<String> servers = mServersMap.keySet();
			edtPrefEditor.putStringSet("servers", servers);
			for (String name : servers) {
				edtPrefEditor.putString(name + "url", mServersMap.get(name).url);
				edtPrefEditor.putString(name + "name", mServersMap.get(name).name);
				edtPrefEditor.putInt(name + "al", mServersMap.get(name).accessLevel);
				edtPrefEditor.putString(name + "flag", mServersMap.get(name).flagName);
			}
		}
	}

	/**
	 * Persists the token, the premium flag and the servers, unbinds when a service was obtained,
	 * shuts down a busy executor and stops connectivity detection.
	 */
	@Override
	public void onDestroy() {
		fcmHelper = null;
		final Context context = mContext.get();
		if (context != null) {
			SharedPreferences editPref = context.getSharedPreferences("store", Context.MODE_PRIVATE);
			SharedPreferences.Editor edtPrefEditor = editPref.edit();
			edtPrefEditor.putString(TOKEN_KEY, mToken);
			edtPrefEditor.putBoolean(PREMIUM_KEY, mIsPremium);
			if (mServersMap != null)
				saveServerList(edtPrefEditor);
			edtPrefEditor.apply();

			// unbindService throws IllegalArgumentException when this connection is not
			// registered, for example after closeVPN already unbound it; the catch keeps destroy
			// going.
			try {
				if(mService != null)
					context.unbindService(mConnection);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (mQuotaTaskExecutor != null) {
			if(mQuotaTaskExecutor.getActiveCount() > 0) {
				System.out.println("shutdown");
				mQuotaTaskExecutor.shutdownNow();
				mQuotaTaskExecutor = null;
			}
		}
		stopDetectConnection();

		mNotifications = null;
		
		super.onDestroy();
	}

	private CheckInternetConnection mCheckInternetConnection = null;

	/**
	 * Acts only between onCreate and onDestroy, the window in which mNotifications is set; it
	 * starts detection if needed and resumes it.
	 */
	public final void checkInternetConnection() {
		if (mNotifications == null)
			return;

		startDetectConnection();
		resumeDetectConnection();
	}

	/**
	 * Idempotent; the detector receives this fragment, whose handleMessage stops detection on
	 * either result.
	 */
	private final void startDetectConnection() {
		if (mCheckInternetConnection != null)
			return;

		mCheckInternetConnection = new CheckInternetConnection(this);
	}

	private final void stopDetectConnection() {
		if (mCheckInternetConnection == null)
			return;

		mCheckInternetConnection.close();
		mCheckInternetConnection = null;
	}

	private final void pauseDetectConnection() {
		if (mCheckInternetConnection == null)
			return;

		mCheckInternetConnection.onPause();
	}

	private final void resumeDetectConnection() {
		if (mCheckInternetConnection == null)
			return;

		mCheckInternetConnection.onResume();
	}

	/**
	 * The Bundle gets values only when servers are known, while the preferences are written on
	 * every save.
	 */
	@Override
	protected final void onSaveState(Bundle outState) {
		if (mServersMap != null && !mServersMap.isEmpty()) {
			outState.putString(TOKEN_KEY, mToken);
			outState.putString(CUR_SRV_KEY, mSelSrvName);
			outState.putBoolean(PREMIUM_KEY, mIsPremium);
			outState.putParcelableArrayList(SERV_LST_KEY, new ArrayList<ServerDescription>(mServersMap.values()));
		}
		SharedPreferences editPref = getActivity().getSharedPreferences("store", Context.MODE_PRIVATE);
		SharedPreferences.Editor edtPrefEditor = editPref.edit();
		saveServerList(edtPrefEditor);
		edtPrefEditor.apply();
		super.onSaveState(outState);
	}

	/**
	 * Returns at once when the activity is gone. The VPN consent result starts the profile or
	 * reports a cancel; the paywall result marks the user premium, acts on the button and reloads
	 * the list. The intent may be null, because openVPN calls this directly once consent is
	 * already granted.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (mContext.get() == null) {
			return;
		}
		Log.d("SellaNor", "onActivityResult(" + requestCode + "," + resultCode + "," + intent);
		
		// Imports the profile if needed, starts OpenVPN, then binds with the start action so
		// mConnection receives mService; the options dialog is closed in either case.
		Runnable run = () -> {
			if (mResult == null) {
				doImport();
			}
			if (mResult != null) {

				VPNLaunchHelper.startOpenVpn(mResult, getActivity().getBaseContext());

				Intent intent1 = mResult.getStartServiceIntent(getActivity());
				intent1.setAction("de.blinkt.openvpn.START_SERVICE");
				getActivity().bindService(intent1, mConnection, Context.BIND_AUTO_CREATE);
			}

			if (!(connectOptionsDialog == null)) {
				connectOptionsDialog.cancel();
			}
		};
		
		if (requestCode == START_VPN_PROFILE) {
			if (resultCode == Activity.RESULT_OK) {
				run.run();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// Reports the cancel as not connected and resets the screen to the disconnected
				// look.
				VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "",
						R.string.state_user_vpn_permission_cancelled, ConnectionStatus.LEVEL_NOTCONNECTED);
				setNotConnectedState();
			}
		}
		if (requestCode == PAYWALL_REQUEST_CODE) {

			if (resultCode == Activity.RESULT_OK) {
				intent.getStringExtra("from");

				// The user is treated as premium from this point, so connectBtnAction takes the
				// direct connect path.
				mIsPremium = true;
				connectBtnAction();

				if (connectOptionsDialog != null) {
					connectOptionsDialog.cancel();
				}

				reloadServersList();
			}

		} else {
			Log.d("SellaNor", "onActivityResult handled by IABUtil.");
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main_fragment, menu);
	}
	
	/**
	 * The disable-ads item is consumed here with no further action.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_disable_ads:
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Routes through the profile block's click listener, so it does nothing before the view
	 * exists.
	 */
	public final void onProfileClick() {
		if (mProfileInfo == null)
			return;

		mProfileInfo.performClick();
	}

	/**
	 * Returns false and records error 2003 when MainActivity.isOnline reports no network.
	 */
	boolean initApp() {
		if (!MainActivity.isOnline(getActivity())) {
			mErrorCode = 2003;
			showErrorDialog();
			return false;
		}
		return true;
	}

	/**
	 * Without a visible fragment no dialog appears, but mErrorCode keeps the last value set. This
	 * fragment handles both buttons.
	 */
	private void showErrorDialog() {
		if (!isVisible())
			return;

		mErrorDlg = new AlertDialog.Builder(getActivity()).setTitle(R.string.error_dlg_title)
				.setMessage(R.string.error_dlg_msg).setPositiveButton(R.string.error_dlg_positive_btn_txt, this)
				.setNegativeButton(R.string.error_dlg_negative_btn_txt, this).setCancelable(false).create();

		mErrorDlg.show();
	}

	/**
	 * Shared by the error dialog and the cancel-connection dialog. Any dialog other than
	 * mErrorDlg, or a missing or finishing activity, counts as a close request: Yes closes the
	 * VPN. On the error dialog, Yes retries according to mErrorCode and No finishes the activity.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		boolean closeVPN = mContext.get() == null || ((Activity) mContext.get()).isFinishing() || dialog != mErrorDlg;

		if (which == DialogInterface.BUTTON_POSITIVE) {
			if (closeVPN)
				closeVPN();
			else {
				mErrorDlg.dismiss();
				mErrorDlg = null;
				switch (mErrorCode) {
				case 2001:
				case 2003:
					// Both auth failures and the offline case retry auth, but only if the device
					// is online now; otherwise initApp shows the error again.
					mErrorCode = 2000;
					if (initApp()) {
						setWaitScreen(true);
						ServDataExchanger.sendAuth(getActivity(), mToken, urlOptionResolver.getTunOpt(),
								MainActivity.readReferrer(getActivity()), mServerAnswerHash, mAuthListener);
					}
					break;
				case 2002:
					mErrorCode = 2000;
					setWaitScreen(true);
					// Without a known selected server, the retry starts again from auth; otherwise
					// only the keys for that server are fetched again.
					if (mServersMap == null || mServersMap.get(mSelSrvName) == null) {
						ServDataExchanger.sendAuth(getActivity(), mToken, urlOptionResolver.getTunOpt(),
								MainActivity.readReferrer(getActivity()), mServerAnswerHash, mAuthListener);
					} else {
						ServDataExchanger.downloadKeys(getActivity(), mServersMap.get(mSelSrvName).url, mToken,
								mKeysListener);
					}
					break;
				}
			}
		} else if (!closeVPN) {
			mErrorDlg.dismiss();
			if (getActivity() != null)
				getActivity().finish();
		}
	}

	/**
	 * An unchanged name does nothing; val must be non-null.
	 */
	public void setNewSrvName(String val) {
		if (val.equals(mSelSrvName))
			return;

		mSelSrvName = val;
		setCurrentServer();
	}
	
	/**
	 * Persists the name even before servers are known. With an empty name it takes the first
	 * server whose num is 0; a name missing from the map falls back to the first key in HashMap
	 * order. It then shows the label and downloads that server's keys.
	 */
	private void setCurrentServer() {
		if (getActivity() == null) {
			return;
		}
		MainActivity.writeSelectedServer(getActivity(), mSelSrvName);
		if (mServersMap == null)
			return;
		else {
			if (mIsSetingPrevKeys) {
				mIsSetingPrevKeys = false;
				return;
			} else if (mSelSrvName.isEmpty() && !mServersMap.isEmpty()) {
				for (String key : mServersMap.keySet()) {
					if (mServersMap.get(key).num == 0) {
						mSelSrvName = mServersMap.get(key).name;
						break;
					}
				}
			}
		}
		ServerDescription desc = null;
		if (mServersMap.containsKey(mSelSrvName)) {
			desc = mServersMap.get(mSelSrvName);
		} else if (!mServersMap.isEmpty()) {
			String key = mServersMap.keySet().iterator().next();
			desc = mServersMap.get(key);
			mSelSrvName = key;
		}

		// Keys are still downloaded for this server; the flag makes the next call return early
		// after saving the name.
		if (desc != null && desc.accessLevel == 1 && !mIsPremium) {
			mIsSetingPrevKeys = true;
		}
		System.out.println("Set serv - " + mSelSrvName);
		mCurrentServerLbl.setText(mSelSrvName);
		if (desc == null)
			return;
		ServDataExchanger.downloadKeys(getActivity(), desc.url, mToken, mKeysListener);
	}

	/**
	 * Always lowers the wait counter. On success it imports the config and then acts on the launch
	 * extras: "notifid" is forwarded to the host, "startnot" presses connect, and "stopnot"
	 * presses only when connected. A failure shows error 2002.
	 */
	private ServDataExchanger.OnKeysDownloaded mKeysListener = new ServDataExchanger.OnKeysDownloaded() {
		@Override
		public final void onKeysDownloaded(boolean success) {
			setWaitScreen(false);
			if (success) {
				
				final Context context = mContext.get();
				if (context == null)
					return;
				
				((Application) context.getApplicationContext()).getFirebaseAnalytics().logEvent("config_download_success", null);

				doImport();
				Log.d("OnKeysDownloaded", "after doImport()");

				Intent intent = ((Activity) context).getIntent();
				if (intent != null) {
					Bundle extras = intent.getExtras();
					if (extras != null) {
						if (extras.containsKey("notifid")) {
							mActionsListener.newIntent(intent);
						} else if (extras.containsKey("startnot")) {
							mNetButtClickListener.onClick(mNetButton);
						} else if (extras.containsKey("stopnot")) {
							if (mConnectingStatus == ConnectionStatus.LEVEL_CONNECTED) {
								mNetButtClickListener.onClick(mNetButton);
							}
						}
					}
				}
			} else {
				if (getContext() != null)
					((Application) getContext().getApplicationContext()).getFirebaseAnalytics().logEvent("config_download_error", null);
				
				mErrorCode = 2002;
				showErrorDialog();
			}
		}
	};

	
	/**
	 * Example: true, true gives a counter of 2 and one dialog; false gives 1 and the dialog stays;
	 * a second false gives 0 and dismisses it. A further false goes to -1, is clamped to 0 and
	 * leaves any dialog alone.
	 */
	private void setWaitScreen(boolean visible) {
		Log.d("setWaitScreen", "---------------------------------");
		Log.d("setWaitScreen", "Start, mWaitScreenCounter = " + mWaitScreenCounter);
		if (visible) {
			Log.d("setWaitScreen", "Set is TRUE");
			++mWaitScreenCounter;
			// The counter rises even when no dialog can be shown because the activity is gone or
			// finishing.
			if (mWaitScreenCounter > 1)
				return;
			final Context context = mContext.get();
			if (context == null || ((Activity) context).isFinishing())
				return;

			mPrgDialog = new ProgressDialog(context);
			mPrgDialog.setCancelable(false);
			mPrgDialog.show();
		} else {
			Log.d("setWaitScreen", "Set is False");
			--mWaitScreenCounter;
			if (mWaitScreenCounter > 0)
				return;
			if (mWaitScreenCounter < 0)
				mWaitScreenCounter = 0;
			else {
				if (mPrgDialog != null) {
					mPrgDialog.dismiss();
					mPrgDialog = null;
				}
			}
		}
	}

	void complain(String message) {
		Log.e("SellaNor", "**** PURCHASE Error: " + message);
		alert("Error: " + message);
	}

	/**
	 * Shows a modal message with a single OK button that only closes it.
	 */
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d("SellaNor", "Showing alert dialog: " + message);
		bld.create().show();
	}

	private void log(String string) {
		Log.d("network", string);
	}

	/**
	 * mResult must be non-null; each field gets what MainActivity.getFileContent returns for its
	 * file, and the PKCS12 field is cleared.
	 */
	private final void loadData() {
		if (getActivity() == null)
			return;
		File ca = new File(getActivity().getFilesDir(), CA_CERT);
		mResult.mCaFilename = MainActivity.getFileContent(ca);
		File cert = new File(getActivity().getFilesDir(), CLIENT_CERT);
		mResult.mClientCertFilename = MainActivity.getFileContent(cert);
		File key = new File(getActivity().getFilesDir(), CLIENT_KEY);
		mResult.mClientKeyFilename = MainActivity.getFileContent(key);
		File ta = new File(getActivity().getFilesDir(), TA_KEY);
		mResult.mTLSAuthFilename = MainActivity.getFileContent(ta);
		mResult.mPKCS12Filename = null;
	}

	/**
	 * Parses CONFIG_VPN from the files directory and registers and saves the profile as
	 * "sellanor". On a read or parse error mResult becomes null; with no context it is left
	 * unchanged.
	 */
	void doImport() {
		ConfigParser cp = new ConfigParser();
		try {
			Context context = mContext.get();
			if (context == null)
				return;
			FileInputStream fis = new FileInputStream(new File(context.getFilesDir(), CONFIG_VPN));
			InputStreamReader isr = new InputStreamReader(fis);
			try {
				// The reader is closed in the finally block even when parsing throws.
				cp.parseConfig(isr);
			} finally {
				isr.close();
			}
			// convertProfile's result is completed by loadData before it is named, added and
			// saved.
			mResult = cp.convertProfile();
			loadData();
			mResult.mName = "sellanor";
			log("Import_done");
			ProfileManager.getInstance(context).addProfile(mResult);
			ProfileManager.getInstance(context).saveProfile(context, mResult);
			return;
		} catch (IOException e) {
			log("Error_reading_config_file");
			log(e.getLocalizedMessage());
		} catch (ConfigParseError e) {
			log("Error_reading_config_file");
			log(e.getLocalizedMessage());
		}
		mResult = null;
	}

	/**
	 * VpnService.prepare returns an intent when the user must grant VPN consent; null means
	 * consent exists, so the result path runs directly with a null intent.
	 */
	private void openVPN() {
		Log.d("OPENVPN", "openVPN()");
		final Context context = mContext.get();
		if (context == null)
			return;
		System.err.println("code1");
		Intent intent = VpnService.prepare(context);

		if (intent != null) {
			log("Starting vpn");
			try {
				startActivityForResult(intent, START_VPN_PROFILE);
			} catch (ActivityNotFoundException ane) {
				log("Starting" + " error: " + ane.getMessage());
			}

		} else {
			// VPN permission already granted
			onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null);
		}
		// Marked connected even while consent is pending or after the consent activity failed to
		// start.
		mOpenVpnConnected = true;
	}

	/**
	 * Marks the profile disconnected and then stops the VPN by one of three routes: a bound
	 * service with management stops and unbinds; a bound service without management starts
	 * mStatusChecker polling; with no service but a profile, binding with the disconnect action
	 * reaches the service.
	 */
	private void closeVPN() {
		System.out.println("MainFragment.closeVPN()");
		
		final Context context = mContext.get();
		if (context != null)
			ProfileManager.setConntectedVpnProfileDisconnected(mContext.get());

		if (mService != null) {
			if (mService.getManagement() != null) {
				mService.getManagement().stopVPN(true);
				try {
					if (context != null) {
						context.unbindService(mConnection);
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			} else
				mStatusChecker.run();
		} else if (mResult != null) {
			Intent intent = mResult.getStartServiceIntent(getActivity());
			intent.setAction("de.blinkt.openvpn.DISCONNECT_VPN");
			getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
		// Resetting to UNKNOWN_LEVEL lets the next reported state pass updateState's equality
		// check.
		mConnectingStatus = ConnectionStatus.UNKNOWN_LEVEL;
		mOpenVpnConnected = false;
	}

	/**
	 * Both buttons go to onClick; because this dialog is not mErrorDlg, Yes closes the VPN and No
	 * does nothing more.
	 */
	private void closeVPNwithDialog() {
		AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
		bld.setTitle(R.string.title_cancel);
		bld.setMessage(R.string.cancel_connection_query);
		bld.setNegativeButton(android.R.string.no, this);
		bld.setPositiveButton(android.R.string.yes, this);
		bld.show();

	}

	/**
	 * VpnStatus listener. Repeated levels are ignored, and the redraw is posted 200 ms later on
	 * the main looper so the view work runs on the UI thread.
	 */
	@Override
	public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
		Log.d("network", "State: " + state + ", status: " + level);
		Log.d("network", "LogMessage: " + logmessage + ", localizedResId: " + localizedResId);
		
		if (mConnectingStatus == level)
			return;
		
		mConnectingStatus = level;
		
		Activity act = (Activity) mContext.get();
		if (act == null)
			return;
		
		Log.println(Log.DEBUG, "MainFragment", String.format(Locale.getDefault(), "Connection status: %s", mConnectingStatus.name()));
		
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public final void run() {
				showNotConnectedNotification();
				updateUi(false);
			}
			
		}, 200);
	}

	/**
	 * Connected or airplane mode cancels the notification with id 2341; not connected shows it
	 * forced; a connecting-like level after openVPN shows it without forcing.
	 */
	private void showNotConnectedNotification() {
		if (mConnectingStatus == ConnectionStatus.LEVEL_CONNECTED || mIsFlightMode) {

			((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE))
					.cancel(2341);
		} else if (mConnectingStatus == ConnectionStatus.LEVEL_NOTCONNECTED) {
			if (mContext.get() == null)
				return;

			showNotConnectedNotification(true);
		} else if (mOpenVpnConnected
				&& (mConnectingStatus == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED
						|| mConnectingStatus == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET ||
						mService != null
								&& (mConnectingStatus == ConnectionStatus.LEVEL_NONETWORK
										|| mConnectingStatus == ConnectionStatus.LEVEL_NOTCONNECTED
										|| mConnectingStatus == ConnectionStatus.LEVEL_VPNPAUSED))) {
			if (mContext.get() == null)
				return;
			showNotConnectedNotification(false);
		}
	}

	/**
	 * Forwards to the notifications manager; it does nothing after onDestroy has cleared it.
	 */
	public final void showNotConnectedNotification(boolean force) {
		if(mNotifications != null) {
			mNotifications.showConnectionState(force);
		}
	}

	/**
	 * Counter in "ratedialog_pref": the first call stores 0 and shows nothing; later calls show
	 * the dialog when the stored count is 4, 14 or 29 and then add one. Example: calls 2 to 6 see
	 * 0 to 4, so the sixth call shows it.
	 */
	public boolean showRateDialogIfConditionOk() {
		SharedPreferences prefs = getActivity().getSharedPreferences("ratedialog_pref", Context.MODE_PRIVATE);
		boolean shown = false;
		if (prefs.contains("ratcount")) {
			int count = prefs.getInt("ratcount", 0);
			if (count == 4 || count == 14 || count == 29) {
				RateDialog fragment = new RateDialog();
				fragment.show(getActivity().getFragmentManager(), "RatingDialogFragment");
				shown = true;
			}
			count++;
			// commit writes synchronously, so the count is stored before the next call.
			prefs.edit().putInt("ratcount", count).commit();
		} else {
			prefs.edit().putInt("ratcount", 0).commit();
		}
		return shown;
	}

	/**
	 * Blocks the warning icons and shows the progress frame; the animation starts only when none
	 * is running, so repeated calls do not restart it.
	 */
	private void setConnectionState() {
		Log.d("UPDATE_UI", "setConnectionState()");
		mUnsafeAppsIco.setClickable(false);
		mUnsafeWifiIco.setClickable(false);
		mBlockedSitesIco.setClickable(false);

		mConnectionConnectContainer.setVisibility(View.GONE);
		mConnectionDisconnectContainer.setVisibility(View.GONE);

		if (mConnectionProgressImage.getAnimation() == null
				|| !mConnectionProgressImage.getAnimation().isInitialized()) {
			mConnectionProgressContainer.setVisibility(View.VISIBLE);
			mConnectionProgressImage.startAnimation(mConnectionAnimation);
		}
		Log.d("UPDATE_UI", "setConnectionState() step 2");
		mNetButtonBackground.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.bg_connecting));
		mActionsListener.setToolbarColor(getActivity().getResources().getColor(R.color.button_fillings_blue));

	}

	/**
	 * mIsConnected is cleared before invalidateConnection so a pending exec request compares
	 * against the new state.
	 */
	private void setNotConnectedState() {
		if (getActivity() == null)
			return;
		mIsConnected = false;
		
		invalidateConnection();
		Log.d("UPDATE_UI", "setNotConnectedState()");

		mUnsafeAppsIco.setClickable(true);
		mUnsafeAppsIco.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_action_apps_unsafe));
		mUnsafeWifiIco.setClickable(true);
		mUnsafeWifiIco.setImageDrawable(getResources().getDrawable(getUnsafeConnectionIcon()));
		mBlockedSitesIco.setClickable(true);
		mBlockedSitesIco.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_websites_unsafe));

		mConnectionDisconnectContainer.setVisibility(View.VISIBLE);
		mConnectionProgressContainer.setVisibility(View.GONE);
		mConnectionConnectContainer.setVisibility(View.GONE);

		Animation prevAnimation = mConnectionProgressImage.getAnimation();

		if (prevAnimation != null) {
			prevAnimation.reset();
		}

		mNetButtonBackground.setImageDrawable(getResources().getDrawable(R.drawable.bg_connect_txt));
		mActionsListener.setToolbarColor(getResources().getColor(R.color.button_fillings_blue));
		mConnectThroughLbl.setText(getString(R.string.servers_list_promt));

		if (mCallbacks != null) {
			mCallbacks.onDisconnectFromSession();
		}
		mUpgradePlanButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		mUpgradePlanButton.setText(R.string.main_get_more_with_premium);
	}

	/**
	 * Sets mIsConnected and checks pending exec requests first, then switches the icons to their
	 * safe look, shows the connected frame and speed-up text and tells the host.
	 */
	private void setConnectedState() {
		((Application) getContext().getApplicationContext()).getFirebaseAnalytics().logEvent("successfull_connection", null);

		mIsConnected = true;
		
		invalidateConnection();
		Log.d("UPDATE_UI", "setConnectedState()");
		mUnsafeAppsIco.setClickable(false);
		mUnsafeAppsIco.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_action_apps_safe));
		mUnsafeWifiIco.setClickable(false);
		mUnsafeWifiIco.setImageDrawable(getResources().getDrawable(getSafeConnectionIcon()));
		mBlockedSitesIco.setClickable(false);
		mBlockedSitesIco.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_websites_safe));
		mConnectionProgressContainer.setVisibility(View.GONE);
		mConnectionDisconnectContainer.setVisibility(View.GONE);
		Animation prevAnimation = mConnectionProgressImage.getAnimation();
		if (prevAnimation != null)
			prevAnimation.reset();
		
		mConnectionConnectContainer.setVisibility(View.VISIBLE);
		mNetButtonBackground.setImageDrawable(getResources().getDrawable(R.drawable.bg_disconnect));
		mConnectThroughLbl.setText(getString(R.string.servers_list_promt_connected));
		mActionsListener.setToolbarColor(getResources().getColor(R.color.button_green));
		
		if (mNotifications != null) {
			mNotifications.hideWifiState();
		}
		if (mCallbacks != null) {
			mCallbacks.onConnectedToSession();
		}
		mProfileInfo.setVisibility(View.VISIBLE);

		mUpgradePlanButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_connect, 0, 0, 0);
		mUpgradePlanButton.setText(R.string.main_speedup_connection);
	}

	/**
	 * Redraws only when the status differs from the last drawn one. The connected and connecting
	 * groups clear mExecNetButtonClick; the disconnected look is skipped while that flag is set.
	 * Afterwards it stores the connected flag and updates the notification.
	 */
	private void updateUi(boolean warnIfCapturePortal) {
		Log.d("UPDATE_UI", "Status BEGIN = " + mConnectingStatus);
		Log.d("UPDATE_UI", "Error code = " + mErrorCode);

		if (mPrevStatus != null && mPrevStatus == mConnectingStatus) {
			return;
		}

		Log.println(Log.INFO, "Connecting status", mConnectingStatus.name() + " " + isServiceRunning());
		mPrevStatus = mConnectingStatus;
		if (mConnectingStatus == ConnectionStatus.LEVEL_CONNECTED) {
			Application.sendEvent(getActivity(), "Connect", "connected", "");
			setConnectedState();
			mExecNetButtonClick = false;
		} else if (mConnectingStatus == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED
				|| mConnectingStatus == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET
				|| mConnectingStatus == ConnectionStatus.LEVEL_NONETWORK
				|| mConnectingStatus == ConnectionStatus.LEVEL_VPNPAUSED) {
			Application.sendEvent(getActivity(), "Connect", "connecting", "");
			setConnectionState();
			mExecNetButtonClick = false;
		} else {
			Application.sendEvent(getActivity(), "Connect", "disconnected", "");
			if (!mExecNetButtonClick)
				setNotConnectedState();
		}

		if (getActivity() == null)
			return;
		MainActivity.writeConnectionStatus(getActivity(), mConnectingStatus == ConnectionStatus.LEVEL_CONNECTED);
		showNotConnectedNotification();
	}

	/**
	 * Devices below API 17 read the airplane flag from Settings.System; newer ones read it from
	 * Settings.Global.
	 */
	public static final boolean isAirplaneModeOn(Context context) {
		if (Build.VERSION.SDK_INT < 17)
			return Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		else
			return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	/**
	 * Each call replaces the receiver field, and stopFlightModeDetection unregisters only the
	 * latest receiver. Turning airplane mode on cancels the notification and stops quota polling;
	 * turning it off shows the notification and restarts polling.
	 */
	public void startFlightModeDetection(Context context) {
		IntentFilter ntIntentFilter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		mFlightModeReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				mIsFlightMode = isAirplaneModeOn(context);
				if (mIsFlightMode) {
					((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE))
							.cancel(2341);
					quotaProvider.stop("MainFragment mFlightModeReceiver");
				} else {
					showNotConnectedNotification(true);
					quotaProvider.start("MainFragment FlightModeReceiver");
				}
				updateUi(false);
			}
		};
		context.registerReceiver(mFlightModeReceiver, ntIntentFilter);
	}

	public void stopFlightModeDetection(Context context) {
		if (mFlightModeReceiver != null)
			context.unregisterReceiver(mFlightModeReceiver);
	}

	/**
	 * Re-sends auth with the current token and hash, then shows or picks the selected server the
	 * same way createMainForm does.
	 */
	public void reloadServersList() {
		ServDataExchanger.sendAuth(getActivity(), mToken, urlOptionResolver.getTunOpt(), MainActivity.readReferrer(requireActivity()), mServerAnswerHash, mAuthListener);
		if (mSelSrvName.isEmpty()) {
			setCurrentServer();
		} else {
			System.out.println("Init serv - " + mSelSrvName);
			mCurrentServerLbl.setText(mSelSrvName);
		}
	}

	/**
	 * Registered in onResume and removed in onPause. Losing connectivity stops quota polling;
	 * regaining it restarts polling, reloads the reward ad if needed and requests a token when
	 * none is held. Each event then refreshes the wifi icon and the UI.
	 */
	public void statrtNetworkChangingDetection(Context context) {
		IntentFilter ntIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		mNetworkChangeReceiver = new BroadcastReceiver() {


			// Stores the token from the view model's auth answer and reloads the server list with
			// it.
			private void authObserver(ServAnswer answer) {
				SharedPreferences editPref = requireActivity().getSharedPreferences("store", Context.MODE_PRIVATE);
				SharedPreferences.Editor edtPrefEditor = editPref.edit();

				edtPrefEditor.putString(TOKEN_KEY, answer.token);
				edtPrefEditor.apply();

				mToken = answer.token;
				reloadServersList();
			}

			@Override
			public void onReceive(Context context, Intent intent) {
				if (!Connectivity.isConnected(context)) {
					quotaProvider.stop("MainFragment mNetworkChangeReceiver");
				} else {
					System.out.println(mToken + " " + mQuotaTaskExecutor);
					quotaProvider.start("MainFragment mNetworkChangeReceiver");

					if (!mRewardWorker.isAdLoaded()) {
						mRewardWorker.reloadIfNeeded();
					}

					if (mToken.isEmpty()) {
						networkServicesViewModel.getServerAnswer().observe(getViewLifecycleOwner(), this::authObserver);
						networkServicesViewModel.sendAuthRequest();
					}
				}

				if (isVisible()) {
					if (mConnectingStatus == ConnectionStatus.LEVEL_CONNECTED)
						mUnsafeWifiIco.setImageDrawable(getResources().getDrawable(getSafeConnectionIcon()));
					else
						mUnsafeWifiIco.setImageDrawable(getResources().getDrawable(getUnsafeConnectionIcon()));
				}
				updateUi(true);
			}
		};
		context.registerReceiver(mNetworkChangeReceiver, ntIntentFilter);
	}

	public void stopNetworkChangingDetection(Context context) {
		if (mNetworkChangeReceiver != null)
			context.unregisterReceiver(mNetworkChangeReceiver);
	}

	/**
	 * Wifi gets the wifi icon; any other connection gets the mobile-data icon.
	 */
	private int getUnsafeConnectionIcon() {
		if (Connectivity.isConnectedWifi(getActivity())) {
			return R.drawable.ic_action_wifi_unsafe;
		} else {
			return R.drawable.ic_action_3g_unsafe;
		}
	}

	private int getSafeConnectionIcon() {
		if (Connectivity.isConnectedWifi(getActivity())) {
			return R.drawable.ic_action_wifi_safe;
		} else {
			return R.drawable.ic_action_3g_safe;
		}
	}

	/**
	 * External request: connect 1 asks for connected, 0 for disconnected. A request from the app
	 * always asks for connected, and one from outside marks mFromBrowser.
	 */
	public final void exec(int connect, boolean fromApp) {
		mFromBrowser = !fromApp;
		mNeedConnect = fromApp ? 1 : connect;
		invalidateConnection();
	}

	private int mNeedConnect = -1;
	private boolean mNeedFinish = false;
	private boolean mIsConnected = false;
	private boolean mFromBrowser = false;

	/**
	 * Once the view exists, a request that already matches the state is dropped; otherwise a click
	 * is posted 1200 ms later. Example: exec(0, false) while connected clicks to disconnect and
	 * sets mNeedFinish, so the next call only clears that flag. Before the view exists the request
	 * stays pending.
	 */
	private final void invalidateConnection() {
		if (mNeedFinish) {
			mNeedFinish = false;
			return;
		}
		if (mNeedConnect != -1 && mNetButtonBackground != null) {
			if (mNeedConnect == 0 && !mIsConnected) {
			} else if (mNeedConnect == 1 && mIsConnected) {
			} else {
				mNetButtonBackground.postDelayed(new Runnable() {
					@Override
					public final void run() {
						mNeedConnect = -1;
						mNeedFinish = mFromBrowser;
						mFromBrowser = false;
						mNetButtClickListener.onClick(mNetButton);
					}
				}, 1200);
				return;
			}
			// already in the requested state
			mNeedConnect = -1;
		}
	}

	/**
	 * Message codes handled by handleMessage.
	 */
	static final int ON_CONNECTION_AVAILABLE = 0;
	static final int ON_CONNECTION_UNAVAILABLE = 1;
	private final Random mRandom = new Random(System.currentTimeMillis());
	private boolean isConnectionUnavailable = false;

	/**
	 * Both results stop detection. Regaining connectivity after an outage recreates the activity;
	 * otherwise a pending connect retries, or reports the restriction instead. Losing it records
	 * the outage and tells the host. Other codes return false.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case ON_CONNECTION_AVAILABLE:
			stopDetectConnection();
			if (isConnectionUnavailable) {
				isConnectionUnavailable = false;
				getActivity().recreate();
				return true;
			}
			if (!mShouldConnect) {
				return true;
			}
			mShouldConnect = false;
			if (mCurrentRestrictType > 0) {
				mCallbacks.onClickedWhithRestrictions(mCurrentRestrictType);
			} else {
				connectVPN();
			}
			break;
		case ON_CONNECTION_UNAVAILABLE:
			isConnectionUnavailable = true;
			stopDetectConnection();
			mCallbacks.onOffline();
			break;
		default:
			return false;
		}

		return true;
	}

	/**
	 * Returns true only when a pending connect was dropped.
	 */
	public final boolean onNoInternetAlertCancel() {
		if (mShouldConnect) {
			mShouldConnect = false;
			return true;
		}

		return false;
	}
	/**
	 * showColon in updateTimer chooses between these two patterns.
	 */
	DateFormat colonFormat = new SimpleDateFormat("mm:ss", Locale.ENGLISH);
	DateFormat spaceFormat = new SimpleDateFormat("mm ss", Locale.ENGLISH);
	{
		// The remaining time is a duration, so it is formatted without a zone offset.
		colonFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		spaceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	/**
	 * Reused by updateTimer for each tick to hold the remaining milliseconds.
	 */
	Date date = new Date();
	/**
	 * Applies only to the "Free" plan and returns false once it has updated the text. Example:
	 * 83456 ms gives tenths (83456 % 1000) / 100 = 4 and "01:23".
	 * "mm" wraps at 60 minutes.
	 */
	public boolean updateTimer(int millisUntilFinished, boolean showColon) {
		if ("Free".equals(mVpnPlan)) {
			int tenths = (millisUntilFinished % 1000) / 100;

			date.setTime(millisUntilFinished);

			mVpnAccess = getString(R.string.preffix_left, (showColon ? colonFormat : spaceFormat).format(date),
					tenths);

			mAccessVal.setText(mVpnAccess); // updating Timer
            return false;
		}

        // Other plans leave the access text unchanged and return true.
        return true;
    }

	//region onXCallbacks && DummyCallbacks
	public interface Callbacks {

		void onClickedWhithRestrictions(int restrictionType);
		void onConnectedToSession();
		void onDisconnectFromSession();
		void onOffline();
	}

	/**
	 * Host activity actions, assigned in onAttach; the fragment uses them for navigation and for
	 * the toolbar color.
	 */
	public interface IMainFragmentActionsListener {
		void onGetFreeTrafficClicked(FreeTraffOptions mFreeTraffOpt);

		void showBlockedSitesInfo();

		void showUnsafeWifiInfo();

		void showUnsafeAppsInfo();

		void onUpgradeVPNPlanClicked(String mToken, int pageNumber);

		void onOpenServersListClicked(HashMap<String, ServerDescription> mServersMap, String selSrvName,
				boolean premiumLevelOfAccess, IIsPremiumListener listener);

		void setToolbarColor(int colorID);

		void openProfile(String token, String plan, String access, String data, boolean premium);

		void newIntent(Intent intent);
	}

	/**
	 * Each method is empty, so events sent while detached are dropped.
	 */
	private static final class DummyCallbacks implements Callbacks {

		public final void onClickedWhithRestrictions(int restrictionType) {}
		public final void onConnectedToSession() {}
		public final void onDisconnectFromSession() {}
		public final void onOffline() {}
	}
	//endregion

	@Override
	protected int getBackgroundId() {
		return R.color.nup_bg_window;
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.fragment_main;
	}

	/**
	 * Registered in onResume; the counts are not shown.
	 */
	@Override
	public void updateByteCount(long in, long out, long diffIn, long diffOut) {

	}
	
	private void createWaitingForm(View root) {
		
	}

	/**
	 * Passed as the "from" extra to the paywall.
	 */
	private final String TO_CONNECT_ACTION = "to_connect";
	private final String TO_DISCONNECT_ACTION = "to_disconnect";
	private final AdRequest mAdRequest = new AdRequest.Builder().build();

	boolean mHasRateDialog;
	/**
	 * Uses the looper of the thread that constructs the fragment; mStatusChecker reschedules
	 * itself here.
	 */
	private Handler mHandler = new Handler();

	// stops the VPN once the service management is available, polling every 250 ms
	Runnable mStatusChecker = new Runnable() {
		@Override
		public void run() {
			Log.d("STOPING THREAD", "started");
			// With no service there is nothing to stop, so every pending post on mHandler is
			// dropped.
			if (mService == null) {
				mHandler.removeCallbacksAndMessages(null);
				return;
			}
			if (mService.getManagement() != null) {
				mService.getManagement().stopVPN(true);
				if (mContext.get() != null) {
					getActivity().unbindService(mConnection);
				}
				mHandler.removeCallbacks(mStatusChecker);
				Log.d("STOPING THREAD", "finished");
			} else {
				mHandler.postDelayed(mStatusChecker, 250);
				Log.d("STOPING THREAD", "repeat");
			}
		}
	};

	/**
	 * Written by mConnection's callbacks and read by closeVPN, onDestroy and mStatusChecker.
	 */
	private volatile OpenVPNService mService;

	/**
	 * One connection for every bindService call in this class, so each successful bind sets
	 * mService.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			System.out.println("Connected");
			OpenVPNService.LocalBinder binder = (LocalBinder) service;
			mService = binder.getService();
			Log.d("OPENVPN", "onServiceConnected, mService = " + mService);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			System.out.println("Disconnected");
			mService = null;
		}
	};

	boolean mShowIterstitial;

	OptionsDialog connectOptionsDialog = null;

	/**
	 * show true creates a new dialog whose first action connects through the ad path and whose
	 * second opens the paywall with action as its source; show false requires a dialog created
	 * earlier.
	 */
	void showSelectConnectionDialog(boolean show, String action) {
		if (show) {

			((Application) getContext().getApplicationContext()).getFirebaseAnalytics().logEvent("getpremium_dialog_show", null);
			
			connectOptionsDialog = new OptionsDialog(requireContext());
			connectOptionsDialog.show();
			connectOptionsDialog.setActions(() -> {
				((Application) getContext().getApplicationContext()).getFirebaseAnalytics().logEvent("connect_dialog_choose_ads", null);
				connectBtnAction();
			}, () -> {
				((Application) getContext().getApplicationContext()).getFirebaseAnalytics().logEvent("connect_dialog_choose_subscription", null);
				openPaywall(requireActivity(), action);
			});

			if (mRewardWorker != null) {
				mRewardWorker.reloadIfNeeded();
			}

		} else {
			connectOptionsDialog.cancel();
		}
	}

	/**
	 * Starts the paywall only when billing product details are loaded, otherwise shows a toast;
	 * the result arrives in onActivityResult under PAYWALL_REQUEST_CODE.
	 */
	void openPaywall(Context context, String from) {

		if (BillingViewModel.skuDetails != null) {
			Intent i = new Intent(requireActivity(), PaywallActivity.class);
			i.putExtra("mToken", mToken);
			i.putExtra("from", from);
			startActivityForResult(i, PAYWALL_REQUEST_CODE);
		} else {
			Toast.makeText(requireContext(), getString(R.string.subscription_loading_error), Toast.LENGTH_SHORT).show();
		}
	}

	boolean verifyDeveloperPayload(Purchase p) {
		return true;
	}

}
