/*
 * Runs the launch flow and ends by showing an ad fragment, onboarding, a paywall or MainActivity.
 * When Application.isTimeRunOut is true, getRemoteConfig fetches remote config and then calls
 * preLaunchCase. preLaunchCase reads purchases and posts launchCase, which picks a fragment
 * through showOpenAds. Otherwise openMain runs at once. openMain and goNext choose between the
 * paywall and MainActivity from three inputs: the stored auth answer, the premium flag, and the
 * static subscription details that setPrices fills. complete starts MainActivity when asked and
 * finishes this activity in either case.
 */
package com.galnevik.sellanor.gui;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.sellanor.sellanor.R;
import com.galnevik.baseui.AsyncScheduler;
import com.galnevik.baseui.BaseAppCompatActivity;
import com.galnevik.common.billing.BillingNetwork;
import com.galnevik.common.billing.BillingViewModel;
import com.galnevik.sellanor.Application;
import com.galnevik.sellanor.ServAnswer;
import com.galnevik.sellanor.ads.AdPrefetcher;
import com.galnevik.sellanor.ads.AdPresentationFragment;
import com.galnevik.sellanor.gui.onboarding.OnboardingFragment;
import com.galnevik.sellanor.util.IFirebaseEventSender;
import com.galnevik.sellanor.viewmodels.ViewModelProviderFactory;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * Splash Activity
 */
public class SplashActivity extends BaseAppCompatActivity implements PaywallFragment.Callbacks, IFirebaseEventSender {
	private static final String TAG = SplashActivity.class.getSimpleName();

	@Inject
	BillingNetwork billingNetwork;
	@Inject
	ViewModelProviderFactory viewModelFactory;
	private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.GET_ACCOUNTS,
			Manifest.permission.READ_CONTACTS};
	/**
	 * Action id handed to the base class through getPermissionsActionId and bound into the
	 * OPEN_APP sequence.
	 */
	private static final int CHECK_PERMISSIONS = 0;
	/**
	 * Fetch timeout for remote config, in seconds. It is separate from the 11-second fallback in
	 * getRemoteConfig.
	 */
	private static final int FIREBASE_CONFIG_TIMEOUT_SECONDS = 6;
	private static final int OPEN_APP = 101;
	/**
	 * Key used both for the remote config parameter and for the copy stored in default shared
	 * preferences.
	 */
	public static final String FIREBASE_CONFIG_PURCHASE_VARIANT = "purchase_variant";

	private boolean downloadInterstitial = false;
	/**
	 * Set by preLaunchCase from the purchase list. showOpenAds reads it to skip ads, and goNext
	 * reads it to skip the paywall.
	 */
	private boolean premiumMode = false;
	private BillingViewModel billingViewModel = null;

	/**
	 * Handler created in onCreate on the main thread, before getRemoteConfig uses it. It holds the
	 * remote-config fallback and the posted launchCase.
	 */
	private Handler handler;
	private SplashActivityViewModel viewModel = null;
	private FirebaseAnalytics mFirebaseAnalytics;
	private NetworkServicesViewModel networkServicesViewModel;
	/**
	 * Latest auth answer delivered by authObserver. openMain hands it to goNext, and it stays null
	 * until the server answers.
	 */
	private ServAnswer authRespnse = null;
	private FirebaseRemoteConfig mFirebaseRemoteConfig;

	@Override
	protected final int getPermissionsActionId() {
		return CHECK_PERMISSIONS;
	}

	@Override
	protected final void initSequences(AsyncScheduler.Builder builder) {
		// Binds the OPEN_APP sequence to the CHECK_PERMISSIONS action id. Its outcome arrives in
		// onSequenceCompleted or onSequenceFailed.
		builder.withSequence(OPEN_APP, CHECK_PERMISSIONS);
	}

	@Override
	protected final void onSequenceCompleted(int id, Bundle args) {
		super.onSequenceCompleted(id, args);
		// On a first start this does nothing and leaves navigation to launchCase and openMain.
		// Otherwise a finished OPEN_APP sequence opens MainActivity.
		if (id == OPEN_APP && !((Application) getApplication()).getPreferences().getFirstStart()) {
			complete(true, false);
		}
	}

	@Override
	protected final void onSequenceFailed(int id, int reason, Bundle args) {
		super.onSequenceFailed(id, reason, args);
		if (id == OPEN_APP) {
			// A failed OPEN_APP sequence finishes without opening any screen.
			complete(false, false);
		}
	}

	/**
	 * Every call in this class passes false for premium, so the "p" extra is false whenever
	 * MainActivity is started here.
	 */
	private void complete(boolean launchNextActivity, boolean premium) {
		if (launchNextActivity) {
			String PREFS_NAME = "store";
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
			Intent intent = new Intent(SplashActivity.this, MainActivity.class);
			intent.putExtra("p", premium);
			startActivity(intent);
		}
		// Runs on both branches, so the splash does not stay on the back stack.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Injection comes first because viewModelFactory is needed below to build
		// NetworkServicesViewModel.
		Application.getAppComponent().inject(this);

		super.onCreate(savedInstanceState);

		createNotificationChannel();

		// These two use a plain ViewModelProvider; only NetworkServicesViewModel needs the
		// injected factory. View models outlive configuration changes, which is what lets
		// calledLaunchCase persist.
		viewModel = new ViewModelProvider(this).get(SplashActivityViewModel.class);
		billingViewModel = new ViewModelProvider(this).get(BillingViewModel.class);

		Log.d("Auth", "onCreate() 1");
		networkServicesViewModel = new ViewModelProvider(this, viewModelFactory).get(NetworkServicesViewModel.class);

		setContentView(R.layout.layout_splash);
		handler = new Handler();
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		
		// Initial splash content. Later fragmentTransaction calls replace it in the same
		// container.
		getSupportFragmentManager().beginTransaction()
				.add(R.id.main_container, new SplashFragment())
				.commit();

		// Raised for the activity's lifetime and lowered in onDestroy.
		Application.isShowingAd = true;
		// Keeps BillingViewModel.skuDetails current, so goNext can tell whether the paywall has
		// prices to show.
		billingViewModel.getSubscriptionsDetails().observe(this, this::setPrices);
		// If time has run out, the flow goes through remote config, purchases and launchCase.
		// Otherwise openMain runs at once.
		if (Application.isTimeRunOut((Application) getApplication())) {
			Log.i(TAG, "onCreate() time run out");
			getRemoteConfig();
		}
		else {
			Log.i(TAG, "onCreate() time NOT run out");
			openMain();
		}
		// Registered after the branch, so a later onboarding signal from the view model still
		// routes through showOnboardingOrMain.
		observeViewModel();
	}

	private void preLaunchCase() {
		// One-shot observer: it detaches on its first delivery, so later purchase updates do not
		// relaunch the flow.
		Observer<List<Purchase>> observer = new Observer<List<Purchase>>() {
			@Override
			public void onChanged(List<Purchase> purchaseList) {
				billingViewModel.getPurchases().removeObserver(this);
				// Any purchase at all, acknowledged or not, counts as premium. For example, a list
				// holding one pending purchase sets premiumMode to true.
				if (purchaseList.isEmpty()) {
					premiumMode = false;
				}
				else {
					premiumMode = true;
				}
				// Persisted in the same "store" file that savePurchaseToken writes.
				SharedPreferences prefs = getSharedPreferences("store", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("ispremium", premiumMode);
				editor.apply();
				// Posted rather than called, so launchCase runs after the current callback
				// returns.
				handler.post(()-> launchCase());
			}//end of onChanged
		};
		billingViewModel.getPurchases().observe(this, observer);
	}

	private void getRemoteConfig() {
		mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
		// 20 hours is 72000 seconds. Fetches within that window reuse the cached values.
		long cacheExpiration = TimeUnit.HOURS.toSeconds(20);

		FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
				.setMinimumFetchIntervalInSeconds(cacheExpiration) //in seconds
				.setFetchTimeoutInSeconds(FIREBASE_CONFIG_TIMEOUT_SECONDS)
				.build();
		mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
		// Defaults from XML apply to any key the fetch does not supply.
		mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defs);
		mFirebaseRemoteConfig.fetchAndActivate()
				.addOnCompleteListener(task -> {
					try {
						if (task.isSuccessful()) {
							boolean updated = task.getResult();
							Log.i(TAG, "Config params updated: " + updated);
							String value = mFirebaseRemoteConfig.getString(FIREBASE_CONFIG_PURCHASE_VARIANT);
							SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
							SharedPreferences.Editor editor = settings.edit();
							// An empty value stores "A" instead, so the preference holds a variant
							// after every successful fetch.
							if (!value.isEmpty()) editor.putString(FIREBASE_CONFIG_PURCHASE_VARIANT, value);
							else editor.putString(FIREBASE_CONFIG_PURCHASE_VARIANT, "A");
							editor.apply();
						} else {
							// A failed fetch still falls through to preLaunchCase below.
							Log.i(TAG, "Config params failed");
						}
						// Drops the pending 11-second fallback before this listener calls
						// preLaunchCase.
						handler.removeCallbacksAndMessages(null);
						preLaunchCase();
					} catch (Exception e) {
						Log.i(TAG, e.getMessage());
						e.printStackTrace();
					}
				});//end of fetchAndActivate
		// Fallback in case the remote config fetch does not complete in time
		handler.postDelayed(() -> {
			// The 11-second delay is longer than the 6-second fetch timeout, so a completed fetch
			// normally cancels this fallback first.
			Log.i(TAG, "launchedToggle");
			preLaunchCase();
		}, 11000);
	}

	private void createNotificationChannel() {
		// Notification channels exist only from API 26, so older versions skip this.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			final String id = getString(R.string.RES_CH_ID);
			final String message = getString(R.string.channel_description);

			final int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(getString(R.string.RES_CH_ID), id, importance);
			channel.setDescription(message);
			final NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	private void observeViewModel() {
		// The emitted value is ignored; any emission triggers the check.
		viewModel.getShowOnboarding().observe(this, show -> showOnboardingOrMain());
	}

	private void showOnboardingOrMain() {
		// A missing flag reads as false, so onboarding shows until that preference is written as
		// true.
		final boolean isOnboardingShown = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_is_onboarding_shown", false);
		if (!isOnboardingShown) {
			Log.i(TAG, "showOnboardingOrMain() show onboarding");
			fragmentTransaction(new OnboardingFragment());
		} else {
			Log.i(TAG, "showOnboardingOrMain() openMain");
			openMain();
		}
	}

	private void launchCase() {
		Log.i(TAG, "launchCase()");
		Lifecycle.State state = getLifecycle().getCurrentState();
		boolean calledLaunchCase = networkServicesViewModel.calledLaunchCase;
		// The first call while not resumed only sets calledLaunchCase and returns. Any later call
		// proceeds whatever the state: a second call from a STARTED activity goes on to pick a
		// fragment. The flag lives in NetworkServicesViewModel, so it outlasts a recreated
		// activity.
		if (!state.equals(Lifecycle.State.RESUMED) && !calledLaunchCase) {
			Log.i(TAG, "current state = " + getLifecycle().getCurrentState());
			networkServicesViewModel.calledLaunchCase = true;
			return;
		}
		if (((Application) getApplication()).getPreferences().getFirstStart()) {
			Log.i(TAG, "firstStart()");
			downloadInterstitial = true;
			// A first start sets a view model timeout of 15000 before showing the ad screen with
			// onboarding.
			networkServicesViewModel.timeOut = 15000;
			fragmentTransaction(showOpenAds(true));
		} else {
			Log.i(TAG, "NOT firstStart()");
			final boolean showOnboarding = !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_is_onboarding_shown", false);
			if (showOnboarding) {
				Log.i(TAG, "show onboarding");
				fragmentTransaction(showOpenAds(true));
			} else {
				Log.i(TAG, "NOT show onboarding - show open ads");
				SharedPreferences settings = getSharedPreferences("store", 0);
				// -1 marks a missing value, so the first launch time is recorded once and never
				// overwritten here.
				if (settings.getLong("time_launch", -1) == -1) {
					SharedPreferences.Editor editor = settings.edit();
					Date date = new Date(System.currentTimeMillis());
					long time = date.getTime();
					editor.putLong("time_launch", time);
					editor.apply();
				}
				fragmentTransaction(showOpenAds(false));
			}
		}
	}

	/**
	 * Returns null when no ad is due. In that case this method has already opened main or
	 * finished, and fragmentTransaction ignores the null.
	 */
	private Fragment showOpenAds(boolean showOnboarding) {
		Application application = (Application) getApplication();
		SharedPreferences settings = getSharedPreferences("store", 0);
		String token = settings.getString("token", "");
		Fragment out = null;
		// Auth runs when onboarding follows or no token is saved. The answer reaches authRespnse
		// through authObserver.
		if (showOnboarding || token.isEmpty()) {
			networkServicesViewModel.getServerAnswer().observe(this, this::authObserver);
			networkServicesViewModel.sendAuthRequest();
		}
		// The ad path runs only when time has run out and the user is not premium.
		if (Application.isTimeRunOut(application) && !premiumMode) {
			Log.i(TAG, "lanchCase() 2.1.2");
			AdPrefetcher adPrefetcher = Application.getAdPrefetcher().get();
			// Avoids starting a second load while one is already in progress.
			if (!adPrefetcher.isLoading()) {
				Log.i(TAG, "lanchCase() 2.1.2 getAdPrefetcher()");
				adPrefetcher.fetchAd(application);
			}
			out = new AdPresentationFragment();
			Bundle args = new Bundle();
			args.putBoolean("show_onboarding", showOnboarding);
			// Passes the result of checkActivityStack under "launch_main"; it is true when the
			// splash is the only activity in its task.
			args.putBoolean("launch_main", checkActivityStack());
			out.setArguments(args);
		} else {
			Log.i(TAG, "lanchCase() 2.1.3");
			// With other activities beneath, this finishes and returns to them rather than opening
			// another MainActivity.
			if (checkActivityStack()) openMain();
			else finish();
		}
		return out;
	}

	public void openMain() {
		// On a first start, this routes through goNext with whatever auth answer has arrived. It
		// then clears and saves the first-start flag, so later launches take the complete branch.
		if (!((Application) getApplication()).getPreferences().getFirstStart()) {
			complete(true, false);
		} else {
			goNext(authRespnse);
			Log.d("Auth", "Start auth request");
			((Application) getApplication()).getPreferences().setFirstStart(false);
			((Application) getApplication()).getPreferences().save();
		}
	}

	private boolean checkActivityStack() {
		boolean lastActivity;
		try {
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			// Only the first entry, the top task, is inspected.
			List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(10);
			if (runningTaskInfos.get(0).numActivities > 1) {
				Log.i("dddd", "This is last activity in the stack");
			}
			// For example, numActivities 1 gives true and 3 gives false.
			lastActivity = runningTaskInfos.get(0).numActivities <= 1;
		} catch (Exception exception) {
			// Any failure, such as an empty list, counts as alone.
			lastActivity = true;
		}
		return lastActivity;
	}

	private void fragmentTransaction(Fragment fragment) {
		final Lifecycle.State state = getLifecycle().getCurrentState();
		// A null fragment is ignored. Below STARTED the transaction is skipped, not deferred.
		if (fragment != null && state.isAtLeast(Lifecycle.State.STARTED)) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.main_container, fragment);
			transaction.commit();
		}
	}

	private void authObserver(ServAnswer response) {
		// Only stores the answer; nothing navigates until openMain reads it.
		authRespnse = response;
	}

	private void goNext(ServAnswer response) {
		// A null answer is treated the same as an empty token.
		if (response == null || response.token.isEmpty()) {
			Log.i("AuthModel", "token is empty");
			// If prices are loaded, premium users go straight to main and others see the paywall.
			// If prices are missing, the paywall is skipped with an event and a toast.
			if (BillingViewModel.skuDetails != null) {
				if (premiumMode) complete(true, false);
				else showSupportFragment();
			}
			else {
				sendEvent("paywall_skiped", null);
				Toast.makeText(this, getString(R.string.subscription_loading_error), Toast.LENGTH_LONG).show();
				complete(true, false);
			}
		} else {
			Log.i("AuthModel", "token received");
			// With a token, the outcome waits for the server's purchase list. An empty list takes
			// the same price check as above, without the premium shortcut.
			networkServicesViewModel.getPurchases().observe(this, list -> {
				Log.d("Auth", "purchases: " + list.size());
				if (list.isEmpty()) {
					if (BillingViewModel.skuDetails != null) {
						showSupportFragment();
					}
					else {
						sendEvent("paywall_skiped", null);
						Toast.makeText(this, getString(R.string.subscription_loading_error), Toast.LENGTH_LONG).show();
						complete(true, false);
					}
				} else {
					for (Purchase purchase : list) {
						Log.d("Auth", "purchase acknowledged: " + purchase.isAcknowledged());
						// Each acknowledged purchase is saved locally and sent to the server with
						// the auth token before main opens. Unacknowledged ones are only logged.
						if (purchase.isAcknowledged()) {
							savePurchaseToken(purchase.getPurchaseToken());
							billingNetwork.sendPurchaseToken(response.token, purchase.getPurchaseToken());
							complete(true, false);
						}
					}
				}
			});
		}
	}

	@Override
	public void closeUpgradeVpnPlanFragment(boolean isClosed) {
		Log.d(TAG, "statusUpdateTest: closeUpgradeVpnPlanFragment");
		// The paywall exit opens MainActivity without the "p" extra.
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	private void showSupportFragment() {
		mFirebaseAnalytics.logEvent("onboarding_paywall_show", null);
		Bundle bundle = new Bundle();
		bundle.putBoolean("crt_case", true);
		ServAnswer response = networkServicesViewModel.getServerAnswer().getValue();
		// The token is added only when the current server answer holds a non-empty one.
		if (response != null) {
			final String token = response.token;
			if (token != null && !token.equals("")) {
				bundle.putString("token", token);
			}
		}
		PaywallFragment paywallFragment = new PaywallFragment();
		paywallFragment.setArguments(bundle);
		fragmentTransaction(paywallFragment);
	}

	private void savePurchaseToken(String token) {
		String PREFS_NAME = "store";
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		// Marks the user premium alongside the token, in the file that preLaunchCase also writes.
		editor.putString("pchid", token);
		editor.putBoolean("ispremium", true);
		editor.apply();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with the true set in onCreate.
		Application.isShowingAd = false;
		super.onDestroy();
	}
	
	@Override
	public void sendEvent(String eventName, Bundle bundle) {
		// Drops any event sent before onCreate assigns analytics.
		if (mFirebaseAnalytics != null) {
			mFirebaseAnalytics.logEvent(eventName, bundle);
		}
	}

	private void setPrices(Map<String, SkuDetails> skuDetails) {
		// An empty map keeps details stored earlier. The field is static, so the value outlives
		// this activity.
		if (skuDetails.isEmpty()) return;
		BillingViewModel.skuDetails = skuDetails;
	}

}
