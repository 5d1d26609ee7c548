/*
 * Shows a subscription purchase screen: the view is inflated with three buy buttons and a terms
 * link, then a worker thread fetches three subscription price records and a main-thread handler
 * fills in the monthly price, the yearly per-month and total prices, the trial price and a saving
 * percentage. Clicks on the buy buttons go to the hosting activity through the Callbacks
 * interface, which onAttach requires the activity to implement and onDetach swaps back to a no-op
 * instance. Optional promo key and token values are read from the arguments bundle that
 * newInstance builds.
 */
package com.galnevik.sellanor.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sellanor.sellanor.R;
import com.galnevik.common.billing.InAppBillingHelper2;
import com.galnevik.sellanor.Application;
import com.galnevik.sellanor.PreferencesManager;
import com.galnevik.sellanor.billing.Subscriptions;

import java.util.Currency;
import java.util.Locale;

/**
 * A simple fragment which gives user some purchasing information.
 *
 */
public class UpgradeVPNPlanFragment extends Fragment implements View.OnClickListener 
{
	public static final String TAG = "Upgrade VPN Plan Fragment";
	/**
	 * Starts as the no-op instance, so a click before attach or after detach does nothing instead
	 * of dereferencing null.
	 */
	private Callbacks mCallbacks = DUMMY_CALLBACKS;
	/**
	 * Stays -1 unless the arguments bundle carries a promo key.
	 */
	private int mPromoKey = -1;
	private String mToken = null;
	private static final String ARG_PROMO_KEY = "promo";
	private static final String ARG_TOKEN = "token";
	
	private PreferencesManager mPreferences = null;

    @Override
    public void onAttach(Activity activity) 
    {
        super.onAttach(activity);

        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
        mPreferences = ((Application) activity.getApplication()).getPreferences();
        // Each argument replaces its default only when its key is present, so a fragment created
        // without newInstance keeps -1 and null.
        if(getArguments() != null)
        {
        	mPromoKey = getArguments().containsKey(ARG_PROMO_KEY) ? 
        						getArguments().getInt(ARG_PROMO_KEY) : mPromoKey;
        	mToken = getArguments().containsKey(ARG_TOKEN) ? 
        					getArguments().getString(ARG_TOKEN) : mToken;
        }
    }

    @Override
    public void onDetach() 
    {
        // Reverting to the no-op callbacks keeps a late click from reaching the detached activity.
        mCallbacks = DUMMY_CALLBACKS;
        mPreferences = null;
        super.onDetach();
    }
    
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	final View v = inflater.inflate(R.layout.layout_purchase, null);
        ((TextView)v.findViewById(R.id.textview_terms)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	(new AlertDialog.Builder(getActivity()))
                .setMessage(R.string.terms)
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton("Privacy Policy", new DialogInterface.OnClickListener(){
                	@Override
					public void onClick(DialogInterface dialog,
							int which) {
                		// Opens the policy page with a view intent, handled by whichever installed
                		// app accepts web links.
                		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn-provider.example/?page=privacy_policy")));
					}
                }).create().show();
            }
            });
        v.findViewById(R.id.buy_monthly_subs).setOnClickListener(this);
        v.findViewById(R.id.buy_annual_subs).setOnClickListener(this);
        v.findViewById(R.id.button_purchase_trial).setOnClickListener(this);
        
        getActivity().getSharedPreferences("store", 0);
        final Handler handler = new Handler();
        // Subscription details are loaded off the main thread, the prices are shown on it.
        (new Thread(new Runnable() {
            public void run() {
            	// Runs on the worker thread; the result array is passed to the main thread through
            	// the handler, which was created on the UI thread above.
            	final InAppBillingHelper2.SkuDetails[] skus = Subscriptions.getSubscriptions2(getActivity(), "base3_premium_y",
            			"base3_premium_m", "base3_premium_trial_m");
                handler.post(new Runnable() {
                    public void run() {
                    	// A null result means the details could not be loaded, so a toast is shown
                    	// and the screen is closed by simulating a back press.
                    	if (skus == null) {
                			Toast.makeText(getActivity(), "Subscriptions unavailable", Toast.LENGTH_SHORT).show();
                			getActivity().onBackPressed();
                			return;
                		}
                    	// Prices arrive as strings in micro-units; the third record is used as the
                    	// annual price, the first as the monthly price and the second as the trial
                    	// price.
                    	long annualSubscriptionPriceA = Long.parseLong(skus[2].getPriceAmountMicros());
                    	long subscriptionPriceA = Long.parseLong(skus[0].getPriceAmountMicros());
                    	long subscriptionPriceTrial = Long.parseLong(skus[1].getPriceAmountMicros());
                    	Currency currencyAnnual = Currency.getInstance(skus[2].getPriceCurrencyCode());
                    	Currency currency = Currency.getInstance(skus[0].getPriceCurrencyCode());
                    	Currency currencyTrial = Currency.getInstance(skus[1].getPriceCurrencyCode());
                    	// Dividing the annual micros by 12,000,000 gives the per-month equivalent
                    	// in whole units, so 48,000,000 micros becomes 4.00; the other prices are
                    	// divided by 1,000,000.
                    	String mainA = String.format(Locale.US, "%.2f", (float)annualSubscriptionPriceA / 12000000f) + " " + currencyAnnual.getSymbol();
                    	String annualMainA = String.format(Locale.US, "%.2f", (float)annualSubscriptionPriceA / 1000000f) + " " + currencyAnnual.getSymbol();
                    	String main = String.format(Locale.US, "%.2f", (float)subscriptionPriceA / 1000000f) + " " + currency.getSymbol();
                    	String price3 = String.format(Locale.US, "%.2f", (float)subscriptionPriceTrial / 1000000f) + " " + currencyTrial.getSymbol();
                    	// The long division truncates before Math.round sees it: an annual
                    	// 48,000,000 against a monthly 6,000,000 gives 4,800,000,000 / 72,000,000
                    	// = 66, and the label shows 100 - 66 = 34 percent saved. A monthly price
                    	// of zero throws ArithmeticException here.
                    	long discount = Math.round(annualSubscriptionPriceA * 100L / (subscriptionPriceA * 12L));
                    	String discountS = getString(R.string.purchase_economy, 100L - discount);
                    	((TextView)v.findViewById(R.id.buy_monthly_subs)).setText(getString(R.string.purchase_monthly, main));
                    	String annualText = getString(R.string.purchase_yearly, mainA);
                    	// Before Lollipop the saving text is spliced into the yearly label just
                    	// before each "|" separator.
                    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    		annualText = annualText.replace("|", " (" + discountS + ")|");
                    	((TextView)v.findViewById(R.id.buy_annual_subs))
                    		.setText(annualText);
                    	((TextView)v.findViewById(R.id.purchase_subtitle2)).setText(getString(R.string.purchase_totaly, annualMainA));
                    	((TextView)v.findViewById(R.id.purchase_subtitle_trial)).setText(
                    			((TextView)v.findViewById(R.id.purchase_subtitle_trial)).getText().toString() + " " + price3);
                    	// Before Lollipop the separate discount and offer views are hidden because
                    	// the saving already appears inside the yearly label; the discount text is
                    	// still set on the hidden view below.
                    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    	{
                    		((TextView)v.findViewById(R.id.purchase_discount)).setVisibility(View.GONE);
                    		((TextView)v.findViewById(R.id.purchase_offer)).setVisibility(View.GONE);
                    	}
                    	((TextView)v.findViewById(R.id.purchase_discount)).setText(discountS);
                    }
                });

            }
        })).start();
        
        // The view stays opaque while shown, and onDestroyView switches it back to translucent.
        GuiUtils.makeOpaque(v);
        return v;
    }

    @Override
    public final void onDestroyView() 
    {
        GuiUtils.makeTranslucent(getView());
        super.onDestroyView();
    }
        
    @Override
    public void onClick(View view) 
    {
        // Sends each buy button to its matching callback; clicks from any other id are ignored.
        switch (view.getId()) {
	        case R.id.buy_monthly_subs:
	            mCallbacks.onMonthlyClicked();
	            break;
	        case R.id.buy_annual_subs:
	        	mCallbacks.onAnnualClicked();
	        	break;
	        case R.id.button_purchase_trial:
	        	mCallbacks.onUpgradeOptionsClicked();
	        	break;
        }
    }

    /**
     * Receives the three button choices; the host activity must implement it, as onAttach checks.
     */
    public static interface Callbacks 
    {
    	public void onMonthlyClicked();
    	public void onAnnualClicked();
    	public void onUpgradeOptionsClicked();
    }
 
    private static final Callbacks DUMMY_CALLBACKS = new DummyCallbacks();

    /**
     * Empty implementation used whenever no activity is attached.
     */
    private static final class DummyCallbacks implements Callbacks {
        @Override
		public void onMonthlyClicked() {
        }
        
        @Override
		public void onAnnualClicked() {
        }
        
        @Override
		public void onUpgradeOptionsClicked() {
        }
    }

  //Static factory method
    public static final UpgradeVPNPlanFragment newInstance(int promoKey, String token) {
        // The values stored here are read back in onAttach and are kept across recreation as the
        // fragment's argument bundle.
        final UpgradeVPNPlanFragment fragment = new UpgradeVPNPlanFragment();

        // Supply the promo key and token as arguments.
        final Bundle args = new Bundle();
        args.putInt(ARG_PROMO_KEY, promoKey);
        args.putString(ARG_TOKEN, token);
        fragment.setArguments(args);
        return fragment;
    }
}
