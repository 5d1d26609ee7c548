/*
 * Shows a subscription paywall with three plan options, prices and savings built from Play Billing
 * SKU details, and starts the purchase flow for the option the user picks. The host activity must
 * implement Callbacks, and onAttach casts it and reads the arguments before onCreate wires the
 * billing observers. onCreateView finds every view before setPrices fills them, and setPrices also
 * sets purchVar, which onViewCreated then reads. A remote-config value picks layout variant A, B
 * or C, while the purchase_variant preference picks which SKUs fill the second and third options.
 * Once a purchase is acknowledged and the server reports premium, the fragment closes through the
 * callback with true.
 */
package com.galnevik.sellanor.gui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.sellanor.sellanor.R;
import com.galnevik.common.billing.BillingNetwork;
import com.galnevik.common.billing.BillingViewModel;
import com.galnevik.common.billing.SellaNorBillingClient;
import com.galnevik.sellanor.Application;
import com.galnevik.sellanor.network.QuotaProvider;
import com.galnevik.sellanor.viewmodels.UpdateVPNPlanViewModel;
import com.galnevik.sellanor.viewmodels.ViewModelProviderFactory;

import java.util.Currency;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class PaywallFragment extends Fragment {
    public static final String TAG = "Upgrade VPN Plan Fragment";
    public static final String ARG_TOKEN = "token";
    private static final String ARG_PROMO_KEY = "promo";
    private static final String PREMIUM_KEY = "ispremium";
    /**
     * Argument key for a boolean that sends the close button to the callback instead of finishing
     * the activity; newInstance does not set it, so it defaults to false.
     */
    public static final String CREATE_CASE_KEY = "crt_case";
    public static final String PAYWALL_VARIANT = "paywall_variant";
    private boolean isSplashCase = false;
    /**
     * Stays -1 when the promo argument is absent.
     */
    private int mPromoKey = -1;
    /**
     * Server-side token passed along with each purchase token in sendPurchaseToken; stays null
     * when the argument is missing.
     */
    private String mToken = null;
    private Callbacks mCallbacks = null;

    @Inject
    ViewModelProviderFactory viewModelFactory;
    UpdateVPNPlanViewModel updateVPNPlanViewModel;
    private BillingViewModel billingViewModel;
    private ProcessingDialog processingDialog = null;
    /**
     * Index of the highlighted option: 0 is six months, 1 is the middle trial option and 2 is the
     * third option. It starts at 1, which matches the highlight set in onCreateView.
     */
    private int selectedButton = 1;

    @Inject
    BillingNetwork billingNetwork;
    private AppCompatButton subscribeBtn;
    private TextView subtitleTv;
    private TextView titleTv;

    private ImageButton closeBtn;
    private TextView paywalBtn1Title;
    private TextView paywalBtn2Title;
    private TextView paywalBtn3Title;
    private TextView paywalBtn1Summary;
    private TextView paywalBtn2Summary;
    private TextView paywalBtn3Summary;
    private TextView paywalBtn1Header;
    private TextView paywalBtn2Header;
    private TextView descriptionLbl;
    private ConstraintLayout buttonsLayout;
    private String monthlyPriceStr;
    private ConstraintLayout optionButton1;
    private ConstraintLayout optionButton2;
    private ConstraintLayout optionButton3;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Replaced in initRemoteConfig by the remote-config value; A, B and C are the values the
     * layout code tells apart.
     */
    private String paywallVariant = "A";
    private String m6PriceForWholeStr;
    private String button2PriceStrPerMonth2;
    private String button2PriceForWnolePeriodStr;
    /**
     * Replaced in setPrices by the purchase_variant preference, which always runs before
     * onViewCreated and setMainOptionTexts read it.
     */
    private String purchVar = "A";

    @Inject
    QuotaProvider quotaProvider;


    @Override
    public void onAttach(@NonNull Activity activity) {
        // Injection runs before super.onAttach so the injected factory and providers exist by the
        // time onCreate uses them.
        Application.getAppComponent().inject(this);
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement Callbacks.
        mCallbacks = (Callbacks) activity;

        if (getArguments() != null) {
            mPromoKey = getArguments().containsKey(ARG_PROMO_KEY) ? getArguments().getInt(ARG_PROMO_KEY) : mPromoKey;
            mToken = getArguments().containsKey(ARG_TOKEN) ? getArguments().getString(ARG_TOKEN) : mToken;
            isSplashCase = getArguments().getBoolean(CREATE_CASE_KEY, false);
        }
    }

    @Override
    public void onDetach() {
        // Cleared so callbacks cannot reach an activity the fragment has left.
        mCallbacks = null;
        super.onDetach();
    }

    /**
     * Method to save purchase token in Shared Preferences.
     *
     * @param purchaseToken String representation of Purchase Token
     */
    private void savePurchaseToken(String purchaseToken) {
        // Marks the user as premium locally and keeps the latest token under pchid; apply writes
        // to disk asynchronously, so the call does not block the observer.
        SharedPreferences sharedPref = getContext().getSharedPreferences("store", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("pchid", purchaseToken);
        editor.putBoolean(PREMIUM_KEY, true);
        editor.apply();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoped to this fragment, so the view model and its buyEvent live only as long as the
        // fragment.
        billingViewModel = new ViewModelProvider(this).get(BillingViewModel.class);
        SellaNorBillingClient sellaNorBillingClient = SellaNorBillingClient.getInstance();

        updateVPNPlanViewModel = new ViewModelProvider(this, viewModelFactory).get(UpdateVPNPlanViewModel.class);

        // Each purchase update handles only purchases that are PURCHASED and not yet acknowledged.
        // For each one it acknowledges the purchase, stores the token locally, reports it to the
        // server, and then waits for isPremium to decide when the paywall closes.
        sellaNorBillingClient.purchaseUpdateEvent.observe(this, purchases -> {
            if (purchases != null) {
                if (!purchases.isEmpty()) {
                    for (Purchase purchase : purchases) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                                && !purchase.isAcknowledged()) {
                            String purchaseToken = purchase.getPurchaseToken();
                            Log.d("Billing", "statusUpdateTest: acknowledgePurchase()");
                            sellaNorBillingClient.acknowledgePurchase(purchaseToken);
                            savePurchaseToken(purchaseToken);
                            updateVPNPlanViewModel.sendPurchaseToken(mToken, purchaseToken);

                            // A new isPremium observer is registered for every qualifying
                            // purchase, and each one runs purchaseRegistered on every change.
                            updateVPNPlanViewModel.isPremium().observe(this, this::purchaseRegistered);
                        }
                    }
                }
                Log.d("Billing", "Purchase listener completed");
            }
        });

        // The purchase flow needs an Activity, so the buy methods of the view model only post
        // params, and this observer hands them to the billing client.
        billingViewModel.buyEvent.observe(this, billingFlowParams -> {
            if (null != billingFlowParams) {
                Log.d("Billing", "Purchase launchBillingFlow()");
                sellaNorBillingClient.launchBillingFlow(getActivity(), billingFlowParams);
            }
        });

        initRemoteConfig();
    }

    private void initRemoteConfig() {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // Remote config is fetched at most once every 20 hours (72000 seconds), and each fetch
        // gives up after 6 seconds.
        long cacheExpiration = TimeUnit.HOURS.toSeconds(20);

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(cacheExpiration)
                .setFetchTimeoutInSeconds(6)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        // The defaults from the XML resource are what getString returns when no fetched value has
        // been activated yet.
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defs);

        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(task -> {
                    try {
                        if (task.isSuccessful()) {
                            boolean updated = task.getResult();
                            Log.i("SplashActivity", "Config params updated: " + updated);
                        } else {
                            Log.i("PaywallFragment", "Config params failed");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
        // The fetch started above is not awaited, so this reads the value that is active right
        // now: one from an earlier activated fetch, or the default. A value fetched by this call
        // takes effect the next time the fragment is created.
        paywallVariant = mFirebaseRemoteConfig.getString(PAYWALL_VARIANT);
        Log.i("PaywallFragment", "paywallVariant = " + paywallVariant);
    }

    /**
     * The flag is inverted: true dismisses the dialog and false shows it. One dialog instance is
     * reused, and the isAdded check stops a second show while it is already on screen.
     */
    private void showWaitingProgress(boolean hide) {
        if (hide) {
            if (null != processingDialog) {
                Log.d("Billing", "statusUpdateTest: Hide waiting dialog");
                processingDialog.dismiss();
            }
        } else {
            if (null == processingDialog) {
                Log.d("Billing", "statusUpdateTest: Show processing dialog");
                processingDialog = new ProcessingDialog();
            }
            if (!processingDialog.isAdded()) {
                processingDialog.show(getChildFragmentManager(), "ProcessingDialog");
            }
        }
    }

    /**
     * Before the server confirms premium, the processing dialog stays up. Once it confirms, the
     * dialog is dismissed and the host is told the user purchased.
     */
    private void purchaseRegistered(boolean isPremium) {
        Log.d("Billing", "statusUpdateTest: purchaseRegistered() isPremium = " + isPremium);
        showWaitingProgress(isPremium);
        if (isPremium) {
            mCallbacks.closeUpgradeVpnPlanFragment(true);
        }
    }

    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params of the root come from the layout file alone.
        View view = inflater.inflate(R.layout.paywall_v1_new, null);

        titleTv = view.findViewById(R.id.textView5);
        subtitleTv = view.findViewById(R.id.paywall_subtitle);
        subscribeBtn = view.findViewById(R.id.subscribeBtn);
        subscribeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseAnalytics firebaseAnalytics = ((Application) getContext().getApplicationContext()).getFirebaseAnalytics();
                firebaseAnalytics.logEvent("paywall_subscribe_start", null);
                // Maps the highlighted index to a purchase. An index outside 0 to 2 does nothing
                // apart from the analytics event logged above.
                switch (selectedButton) {
                    case 0:
                        billingViewModel.buy6MonthsSubscription();
                        break;

                    case 1:
                        billingViewModel.buyAnnualSubscription();
                        break;

                    case 2:
                        billingViewModel.buyMonthlySubscription();
                        break;
                }
            }
        });
        descriptionLbl = view.findViewById(R.id.sku_descr_lbl);
        buttonsLayout = view.findViewById(R.id.buttons_layout);
        optionButton1 = view.findViewById(R.id.paywall_option_btn_1);
        optionButton2 = view.findViewById(R.id.paywall_option_btn_2);
        optionButton3 = view.findViewById(R.id.paywall_option_btn_3);

        // Each option button works in two steps: tapping the highlighted option buys it straight
        // away, and tapping any other option only moves the highlight and rewrites the button and
        // description texts for it.
        optionButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                if (0 == selectedButton) {
                    billingViewModel.buy6MonthsSubscription();
                } else {
                    subscribeBtn.setText(getString(R.string.subscribe_now));
                    selectButton(selectedButton, false, view);
                    selectButton(0, true, view);
                    // The description is built from the whole six-month price, with the period
                    // name passed twice to fill the two placeholders of the shared string.
                    descriptionLbl.setText(getString(R.string.non_trial_period_description, m6PriceForWholeStr, getString(R.string.months6), getString(R.string.months6)));
                }
            }
        });
        optionButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                if (1 == selectedButton) {
                    billingViewModel.buyAnnualSubscription();
                } else {
                    selectButton(selectedButton, false, view);
                    selectButton(1, true, view);
                    // The middle option keeps the start-free-trial texts, so they are rebuilt for
                    // the current purchase variant.
                    setMainOptionTexts();
                }

            }
        });
        optionButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                if (2 == selectedButton) {
                    billingViewModel.buyMonthlySubscription();
                } else {
                    subscribeBtn.setText(getString(R.string.subscribe_now));
                    selectButton(selectedButton, false, view);
                    selectButton(2, true, view);
                    descriptionLbl.setText(getString(R.string.non_trial_period_description, monthlyPriceStr, getString(R.string.month), getString(R.string.month)));
                }
            }
        });
        // Gives the initial highlight to the middle option, matching selectedButton = 1, before
        // any click happens.
        selectBtn(R.id.btnTopStripe2, R.id.paywallBtn2, R.id.paywall_button_title_2, R.id.paywall_button_summary_2, true, view);
        closeBtn = view.findViewById(R.id.paywall_closeBtn);
        closeBtn.setOnClickListener(view1 -> {
            // Opened from the splash flow, the host gets the close through the callback with no
            // purchase; otherwise the whole activity is finished.
            if (isSplashCase) {
                mCallbacks.closeUpgradeVpnPlanFragment(false);
            } else {
                requireActivity().finish();
            }
        });
        paywalBtn1Title = view.findViewById(R.id.paywall_button_title_1);
        paywalBtn2Title = view.findViewById(R.id.paywall_button_title_2);
        paywalBtn3Title = view.findViewById(R.id.paywall_button_title_3);

        paywalBtn1Summary = view.findViewById(R.id.paywall_button_summary_1);
        paywalBtn2Summary = view.findViewById(R.id.paywall_button_summary_2);
        paywalBtn3Summary = view.findViewById(R.id.paywall_button_summary_3);

        paywalBtn1Header = view.findViewById(R.id.paywallBtnHeader1);
        paywalBtn2Header = view.findViewById(R.id.paywallBtnHeader2);

        // With no SKU details loaded, the paywall cannot show prices, so the user sees an error
        // toast and the host is asked to close it right away. The view is still returned
        // afterwards.
        if(BillingViewModel.skuDetails == null){
            Toast.makeText(requireActivity(), getString(R.string.subscription_loading_error), Toast.LENGTH_SHORT).show();
            mCallbacks.closeUpgradeVpnPlanFragment(false);
        } else {
            // Must come after every findViewById above, because setPrices writes into those
            // fields.
            setPrices(BillingViewModel.skuDetails);
        }

        GuiUtils.makeOpaque(view);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Variants B and C share a bigger image cap of 40% of the screen, a title top margin
        // halved and a subtitle sized at 70% of the title. Any other value, including A or an
        // empty string, takes the else branch.
        if (!paywallVariant.isEmpty() && (paywallVariant.equals("B") || paywallVariant.equals("C"))) {
            fitMainImage(view, 0.4f);
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) titleTv.getLayoutParams();
            lp.setMargins(lp.leftMargin, lp.topMargin / 2, lp.rightMargin, lp.bottomMargin);
            titleTv.setLayoutParams(lp);

            // Read before the title is set to 24sp below, so the subtitle scales from the title
            // size in the layout. It is set in pixels because getTextSize returns pixels.
            float textSize = titleTv.getTextSize() * 0.7f;
            subtitleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            if (paywallVariant.equals("B")) {
                LinearLayout featuersTextLayout = view.findViewById(R.id.featuresTextLayout);
                featuersTextLayout.setVisibility(View.GONE);

                titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                titleTv.setText(Html.fromHtml(getString(R.string.paywall_title_b)));

                subtitleTv.setVisibility(View.VISIBLE);
                subtitleTv.setText(getString(R.string.paywall_subtitle));

                RelativeLayout layout = view.findViewById(R.id.buttons_layout_outer);
                ConstraintLayout.LayoutParams lp2 = (ConstraintLayout.LayoutParams) layout.getLayoutParams();
                // Doubles the top margin of the outer buttons layout to fill the space the hidden
                // features list leaves.
                lp2.setMargins(lp2.leftMargin, lp2.topMargin * 2, lp2.rightMargin, lp2.bottomMargin);
                layout.setLayoutParams(lp2);

            } else if (paywallVariant.equals("C")) {
                titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                titleTv.setText(Html.fromHtml(getString(R.string.paywall_title_b)));

                subtitleTv.setText(getString(R.string.paywall_subtitle));
                subtitleTv.setVisibility(View.VISIBLE);

                LinearLayout featuersTextLayout = view.findViewById(R.id.featuresTextLayout);
                featuersTextLayout.setVisibility(View.GONE);

                ConstraintLayout featuresTitleLayout = view.findViewById(R.id.options_title_layout);
                featuresTitleLayout.setVisibility(View.VISIBLE);

                TextView title = view.findViewById(R.id.paywall_options_title);
                title.setText(Html.fromHtml(getString(R.string.paywall_pay_option_title)));

                TextView subtitle = view.findViewById(R.id.paywall_options_subtitle);
                // In variant C the options subtitle quotes the whole-period price of the middle
                // SKU, using the wording for the purchase variant that setPrices stored earlier.
                switch (purchVar) {
                    case "B":
                        subtitle.setText(getString(R.string.paywall_pay_option_subtitle_B, button2PriceForWnolePeriodStr));
                        break;
                    case "C":
                        subtitle.setText(getString(R.string.paywall_pay_option_subtitle_C, button2PriceForWnolePeriodStr));
                        break;
                    default:
                        subtitle.setText(getString(R.string.paywall_pay_option_subtitle, button2PriceForWnolePeriodStr));
                        break;
                }

                // Variant C hides the option buttons, so only the subscribe button remains, and it
                // buys index 1, the middle option.
                buttonsLayout.setVisibility(View.GONE);

                ConstraintLayout.LayoutParams subscribeBtnLp = (ConstraintLayout.LayoutParams) subscribeBtn.getLayoutParams();
                subscribeBtnLp.setMargins(subscribeBtnLp.leftMargin, subscribeBtnLp.topMargin * 3, subscribeBtnLp.rightMargin, subscribeBtnLp.bottomMargin);
                subscribeBtn.setLayoutParams(subscribeBtnLp);
            }
        } else {
            subtitleTv.setVisibility(View.GONE);
            titleTv.setText(Html.fromHtml(getString(R.string.paywall_title)));
            fitMainImage(view, 0.3f);
        }
    }

    /**
     * Caps the image height at maxImageRatio of the full display height and scales the width to
     * keep the aspect ratio. The measured size is only known after layout, hence the pre-draw
     * listener.
     */
    private void fitMainImage(View view, final float maxImageRatio) {
        try {
            //Obtain full screen height
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            final int height = metrics.heightPixels;

            final ImageView iv = view.findViewById(R.id.imageView);

            //Making sure data is available after layout creation
            iv.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removed on the first call so the resize runs once and does not loop on the
                    // relayout it causes.
                    iv.getViewTreeObserver().removeOnPreDrawListener(this);

                    try {
                        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) iv.getLayoutParams();
                        int ivHeight = iv.getMeasuredHeight();
                        int ivWidth = iv.getMeasuredWidth();
                        // Height over width, so the new width is the new height divided by it.
                        // Example: display 2000 px and ratio 0.4 give a cap of 800; a measured
                        // 500x1000 (w x h) image has ratio 2.0 and becomes 400x800.
                        float ratio = (float)ivHeight / (float)ivWidth;

                        //Checking that image height doesn't exceed certain portion of the screen height
                        if(ivHeight > height * maxImageRatio){
                            ivHeight = (int)(height * maxImageRatio);
                            lp.height = ivHeight;
                            ivWidth = (int)(ivHeight/ratio);
                            lp.width = ivWidth;

                            iv.setLayoutParams(lp);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Returning true lets this frame draw; the new params apply on the next layout
                    // pass.
                    return true;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setPrices(Map<String, SkuDetails> skuDetails) {

        // An empty map leaves the prices unset and the subscribe button and option row at their
        // layout visibility.
        if (skuDetails.isEmpty()) {
            return;
        }

        subscribeBtn.setVisibility(View.VISIBLE);
        buttonsLayout.setVisibility(View.VISIBLE);

        SharedPreferences sharedPrefDefault = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
        // The purchase variant picks the SKUs for the second and third options: A uses the yearly
        // trial and plain monthly, B uses the weekly trial and monthly, and C uses the monthly
        // trial and monthly. The first option is always the six-month SKU.
        purchVar = sharedPrefDefault.getString("purchase_variant", "A");

        SkuDetails skuDetails1 = skuDetails.get("s_premium_6m");
        SkuDetails skuDetails2;
        SkuDetails skuDetails3;
        switch (purchVar) {
            case "B":
                skuDetails2 = skuDetails.get("s_premium_1w_t");
                skuDetails3 = skuDetails.get("s_premium_1m_f");
                break;
            case "C":
                skuDetails2 = skuDetails.get("s_premium_1m_t");
                skuDetails3 = skuDetails.get("s_premium_1m_f");
                break;
            default:
                skuDetails2 = skuDetails.get("s_premium_1y_t");
                skuDetails3 = skuDetails.get("s_premium_1m");
                break;
        }

        // Billing reports prices in micros, millionths of the currency unit, so 29.99 arrives as
        // 29990000.
        long p = skuDetails1.getPriceAmountMicros();
        long q = skuDetails2.getPriceAmountMicros();
        long r = skuDetails3.getPriceAmountMicros();
        // The currency of the six-month SKU labels all three prices.
        Currency currency = Currency.getInstance(skuDetails1.getPriceCurrencyCode());

        // Monthly equivalent of the six-month price, floored to whole cents: p / 60000 equals p /
        // 1e6 / 6 * 100. Example: 29990000 / 60000 = 499.83, floored to 499, shown as 4.99.
        String m6PricePerMonth = String.format(Locale.US, "%.2f", Math.floor((float) p / 60000f) / 100.0) + " " + currency.getSymbol();
        m6PriceForWholeStr = String.format(Locale.US, "%.2f", (float) p / 1000000f) + " " + currency.getSymbol();
        // Price of the middle SKU spread over 12 months and floored to cents: 59990000 / 12 /
        // 10000 = 499.9, giving 4.99. Only the default variant shows it, in setMainOptionTexts.
        button2PriceStrPerMonth2 = String.format(Locale.US, "%.2f", Math.floor((float) q / 12f / 10000f) / 100.0) + " " + currency.getSymbol();
        button2PriceForWnolePeriodStr = String.format(Locale.US, "%.2f", (float) q / 1000000f) + " " + currency.getSymbol();
        monthlyPriceStr = String.format(Locale.US, "%.2f", (float) r / 1000000f) + " " + currency.getSymbol();

        //Save
        
        float annualPrice = (float) r / 1000000f * 12f;
        float halfYearPrice = (float) p / 1000000f * 2f;
        float b2Percentage = (annualPrice - halfYearPrice) / annualPrice;
        float b3Percentage = 0f;
        switch (purchVar) {
            case "B":
                // In variant B the middle SKU is weekly, so it is counted as 4 weeks times 12
                // months, 48 payments, when taken to a year.
                long wPrice = q * 4L * 12L;
                float wPriceFloat = ((float) wPrice / 1000000f);
                b3Percentage = (annualPrice - wPriceFloat) / annualPrice;
                break;
            case "C":
                // In variant C the middle SKU is monthly, so it is multiplied by 12 months.
                long yPrice = q * 12L;
                float yPriceFloat = ((float) yPrice / 1000000f);
                b3Percentage = (annualPrice - yPriceFloat) / annualPrice;
                break;
            default:
                // By default the middle SKU is already yearly and is compared as it is: 59.99
                // against 119.88 gives 0.4996, which is 50%.
                long q1 = q;
                float q2 = ((float) q1 / 1000000f);
                b3Percentage = (annualPrice - q2) / annualPrice;
                break;
        }
        
        // Math.round on the percentage gives a whole number, so 49.97 shows as 50%.
        String save1 = Math.round(b2Percentage * 100f) + "%";
        String save2 = Math.round(b3Percentage * 100f) + "%";

        // The six-month saving goes in the first option's header and the middle SKU's saving in
        // the second option's header; the third option has no header.
        paywalBtn1Header.setText(getString(R.string.paywall_save_1, save1));
        paywalBtn2Header.setText(getString(R.string.paywall_save_1, save2));

        paywalBtn1Title.setText(m6PricePerMonth);
        paywalBtn3Title.setText(monthlyPriceStr);

        String paywall1Summary = getString(R.string.paywall_summary_1, m6PriceForWholeStr);
        String paywall3Summary = getString(R.string.paywall_summary_3);

        paywalBtn1Summary.setText(paywall1Summary);
        paywalBtn3Summary.setText(paywall3Summary);

        // Called last because it reads purchVar and the price strings set above.
        setMainOptionTexts();

    }

    /**
     * Sets the texts that belong to the middle option: the trial call to action on the subscribe
     * button and the variant-specific summary and renewal note. All-caps stays on after other
     * options change the button text.
     */
    private void setMainOptionTexts() {
        subscribeBtn.setAllCaps(true);
        subscribeBtn.setText(getString(R.string.start_free_trial));

        switch (purchVar) {
            case "B":
                paywalBtn2Summary.setText(getString(R.string.days_3_then_x_week, button2PriceForWnolePeriodStr));
                descriptionLbl.setText(getString(R.string.subs_auto_renew_one_week_descr, button2PriceForWnolePeriodStr));
                break;
            case "C":
                paywalBtn2Summary.setText(getString(R.string.days_3_then_x_month, button2PriceForWnolePeriodStr));
                descriptionLbl.setText(getString(R.string.subs_auto_renew_one_month_descr, button2PriceForWnolePeriodStr));
                break;
            default:
                paywalBtn2Summary.setText(getString(R.string.paywall_summary_2, button2PriceStrPerMonth2, button2PriceForWnolePeriodStr));
                descriptionLbl.setText(getString(R.string.subs_auto_renew_one_month_descr, button2PriceForWnolePeriodStr));
                break;
        }
    }


    private void selectButton(int buttonIndex, boolean select, View rootView) {
        // Always clears the style of the option stored before the update, so the old highlight is
        // reset even if a caller does not clear it first.
        unselectButton(selectedButton, rootView);

        selectedButton = buttonIndex;
        switch (buttonIndex) {
            case 0:
                selectBtn(R.id.btnTopStripe1, R.id.paywallBtn1, R.id.paywall_button_title_1, R.id.paywall_button_summary_1, select, rootView);
                break;
            case 1:
                selectBtn(R.id.btnTopStripe2, R.id.paywallBtn2, R.id.paywall_button_title_2, R.id.paywall_button_summary_2, select, rootView);
                break;
            case 2:
                // The third option has no top stripe, so -1 tells selectBtn to skip it.
                selectBtn(-1, R.id.paywallBtn3, R.id.paywall_button_title_3, R.id.paywall_button_summary_3, select, rootView);
                break;
        }
    }

    private void unselectButton(int buttonIndex, View rootView) {
        switch (buttonIndex) {
            case 0:
                selectBtn(R.id.btnTopStripe1, R.id.paywallBtn1, R.id.paywall_button_title_1, R.id.paywall_button_summary_1, false, rootView);
                break;
            case 1:
                selectBtn(R.id.btnTopStripe2, R.id.paywallBtn2, R.id.paywall_button_title_2, R.id.paywall_button_summary_2, false, rootView);
                break;
            case 2:
                selectBtn(-1, R.id.paywallBtn3, R.id.paywall_button_title_3, R.id.paywall_button_summary_3, false, rootView);
                break;
        }
    }

    private void selectBtn(int upperStripeId, int btnId, int buttonTitleId, int buttonSummaryId, boolean select, View rootView) {
        // Any negative id means there is no stripe to restyle.
        if (upperStripeId > -1) {
            View upperStripeView = rootView.findViewById(upperStripeId);
            if (select) {
                upperStripeView.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.paywall_button_top_stripe_selected));
            } else {
                upperStripeView.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.paywall_button_top_stripe_unselected));
            }
        }

        View btn = rootView.findViewById(btnId);

        TextView btnTitle = rootView.findViewById(buttonTitleId);
        TextView btnSummary = rootView.findViewById(buttonSummaryId);
        // Title and summary use the selected color by default and switch to the faded color only
        // when the option is being unselected.
        int color = ResourcesCompat.getColor(getResources(), R.color.purchase_btns_text_color_selected, null);
        if (select) {
            btn.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.purchase_selected_btn));
        } else {
            btn.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.purchase_unselected_btn));
            color = ResourcesCompat.getColor(getResources(), R.color.purchase_btns_text_color_faded, null);
        }

        btnTitle.setTextColor(color);
        btnSummary.setTextColor(color);

    }

    @Override
    public final void onDestroyView() {
        // Paired with GuiUtils.makeOpaque in onCreateView. It runs before super, while getView
        // still returns this view.
        GuiUtils.makeTranslucent(getView());

        super.onDestroyView();
    }

    /**
     * Only the promo key and the token are set, so an instance built here has isSplashCase false
     * unless the caller adds CREATE_CASE_KEY to the arguments.
     */
    public static PaywallFragment newInstance(int promoKey, String token) {
        final PaywallFragment instance = new PaywallFragment();
        final Bundle args = new Bundle();
        args.putInt(ARG_PROMO_KEY, promoKey);
        args.putString(ARG_TOKEN, token);
        instance.setArguments(args);

        return instance;
    }

    public interface Callbacks {
        /**
         * Called with true only after the server reports premium; the close button in the splash
         * case and missing SKU details pass false.
         */
        void closeUpgradeVpnPlanFragment(boolean isUserPurchased);
    }

}
