/*
 * Shows rows for inviting contacts, rating, Facebook and Twitter, plus an upgrade button, and
 * forwards taps on them to the host activity through Callbacks. newInstance stores five flags in
 * the arguments, and the first attach reads them and requires the host to implement Callbacks.
 * initUI shows rows already earned with a check icon and makes only the other rows clickable. A
 * tap marks its row as earned in the fields, so a view rebuilt from this retained instance shows
 * it checked. One weakly referencing click listener, shared by every row, lives from onCreate to
 * onDestroy.
 */
package com.galnevik.sellanor.gui;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sellanor.sellanor.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

public final class FreeDataFragment extends Fragment {

	static final String TAG = "com.galnevik.sellanor.gui.FreeDataFragment";
		
	private static final String ARG_SHOW_CONTACTS = "showContacts";
	private static final String ARG_IS_INVITE_SENT = "isInviteSent";
	private static final String ARG_IS_RATE_TRAFFIC = "isRateTraffic";
	private static final String ARG_IS_FB_TRAFFIC = "isFbTraffic";
	private static final String ARG_IS_TW_TRAFFIC = "isTwTraffic";	
	
	public interface Callbacks {
		
		void onInviteContactsClicked();
		void onTrafficRateClicked();
		void onTrafficFacebookClicked();
		void onTrafficTwitterClicked();
		void onUpgradeVPNPlanClicked();
		
	}
	
	/**
	 * Starts as the no-op DUMMY_CALLBACKS and goes back to it in onDetach, so taps that arrive
	 * while detached do nothing instead of failing on null.
	 */
	private Callbacks mCallbacks = DUMMY_CALLBACKS;
	private Context mApplicationContext = null;
	private Context mActivityContext = null;
	
	private boolean isUiAvailable = false;

	private OnClickListener mClickListener;
	
	private TextView mUpgradeButton = null;
	private RelativeLayout mContactContainer = null;
	private RelativeLayout mTrafficRateContainer = null;
	private RelativeLayout mTrafficFacebookContainer = null;
	private RelativeLayout mTrafficTwitterContainer = null;

	private boolean mShowContacts = false;
	private boolean mInviteSent = false;
	private boolean mRateTraffic = false;
	private boolean mFbTraffic = false;
	private boolean mTwTraffic = false;
	
	
	private static final Callbacks DUMMY_CALLBACKS = new DummyCallbacks();
	
	private static final class DummyCallbacks implements Callbacks {

		@Override
		public final void onInviteContactsClicked() {}

		@Override
		public final void onTrafficFacebookClicked() {}

		@Override
		public final void onTrafficRateClicked() {}

		@Override
		public final void onTrafficTwitterClicked() {}

		@Override
		public final void onUpgradeVPNPlanClicked() {}
	}	

	
	public FreeDataFragment() {
		// Keeps the same instance when the activity is re-created. Because of this, flags read
		// from the arguments or set by clicks outlive the view, and later attaches take the
		// early-return branch of onAttachCompat.
		setRetainInstance(true);
	}
	
	@Override
	public void onAttach(Activity activity) {
		onAttachHoneycomb(activity);
		// Below API 23 this overload also runs onAttachCompat. When both overloads run for one
		// attach, the second onAttachCompat call takes its early-return branch.
		if (Build.VERSION.SDK_INT < 23) {
			onAttachCompat(activity);
		}
	}	
	
	@Override
	public void onAttach(Context context) {
		onAttachMarshmallow(context);
		onAttachCompat(context);
	}	
	
	private final void onAttachHoneycomb(Activity activity) {
		super.onAttach(activity);
	}	
	
	private final void onAttachMarshmallow(Context context) {
		super.onAttach(context); 
	}
	
	/**
	 * attaching compatibility method.
	 */
	private final void onAttachCompat(Context activityContext) {
		mActivityContext = activityContext;
		
		// Only the first attach of an instance reads arguments. Later calls return here after
		// refreshing mActivityContext and restoring the callbacks.
		if (mApplicationContext != null) {
			// On a re-attach, a host that does not implement Callbacks is not rejected; mCallbacks
			// simply stays the dummy set in onDetach.
			if (getArguments() != null && mActivityContext instanceof Callbacks) {
				mCallbacks = (Callbacks) mActivityContext;
			}
			return;
		}
		mApplicationContext = activityContext.getApplicationContext();
		
		// With no arguments, no Callbacks check is made and every flag keeps its false default.
		if (getArguments() == null) {
			return;
		}		
		
		if (!(mActivityContext instanceof Callbacks)) {
			// Fails on the first attach of an instance created with arguments when the host cannot
			// receive the callbacks.
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
		mCallbacks = (Callbacks) mActivityContext;
		
		if (getArguments() == null) {
			return;
		}
		
		// read arguments
		mShowContacts = getArguments().getBoolean(ARG_SHOW_CONTACTS, mShowContacts);
		mInviteSent = getArguments().getBoolean(ARG_IS_INVITE_SENT, mInviteSent);
		mRateTraffic = getArguments().getBoolean(ARG_IS_RATE_TRAFFIC, mRateTraffic);
		mFbTraffic = getArguments().getBoolean(ARG_IS_FB_TRAFFIC, mFbTraffic);
		mTwTraffic = getArguments().getBoolean(ARG_IS_TW_TRAFFIC, mTwTraffic);
		
		// For example, with fbTraffic true and twTraffic false this logs "fb: true; tw: false".
		Log.d(TAG, String.format(Locale.ENGLISH, "fb: %s; tw: %s", mFbTraffic, mTwTraffic));
	}
	
	@Override
	public final void onDetach() {
		mCallbacks = DUMMY_CALLBACKS;
		mActivityContext = null;
		super.onDetach();
	}	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		System.out.println("FreeDataFragmentFixed.onSaveInstanceState()");
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Runs before onCreateView, so initUI finds a listener to attach.
		regClickListener();
	}
	
	@Override
	public final void onDestroy() {
		// Clearing the listener's weak reference makes any late tap a no-op once the fragment is
		// destroyed.
		unregClickListener();
		
		super.onDestroy();
	}	
	
	@Override	
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_free_traffic, container, false);
		
		initUI(view);
		
		return view;
	}
	
	@Override
	public final void onDestroyView() {
		
		// doneUI runs before super, so getView still returns the root for makeTranslucent.
		doneUI();
		
		super.onDestroyView();
	}
	
	private final void initUI(View rootView) {
		mUpgradeButton = rootView.findViewById(R.id.upgrade_btn);
		mUpgradeButton.setOnClickListener(mClickListener);
		
		// contacts
		mContactContainer = rootView.findViewById(R.id.free_traf_contacts_container);
		// The contacts row is offered only when showContacts is true and no invite was sent; for
		// example, showContacts true with inviteSent true hides it.
		if (mShowContacts && !mInviteSent) {
			mContactContainer.setOnClickListener(mClickListener);
		} else {
			mContactContainer.setVisibility(View.GONE);
		}	
		
		// rate us
		TextView rate = rootView.findViewById(R.id.free_traf_rate_val);
		mTrafficRateContainer = rootView.findViewById(R.id.free_traf_rate_container);
		// An earned reward shows an empty value with a check icon and gets no listener. An open
		// reward keeps its text, shows a gift icon and becomes clickable. The Facebook and Twitter
		// rows below follow the same rule.
		if (mRateTraffic) {
			rate.setText("");
			rate.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_icon_check_active, 0, 0, 0);			
		} else {
			mTrafficRateContainer.setOnClickListener(mClickListener);
			rate.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_gift_black, 0, 0, 0);
		}
		
		// Facebook
		mTrafficFacebookContainer = rootView.findViewById(R.id.free_traf_fb_container);
		TextView fb = rootView.findViewById(R.id.free_traf_fb_val);
		if (mFbTraffic) {
			fb.setText("");
			fb.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_icon_check_active, 0, 0, 0);
		} else {
			mTrafficFacebookContainer.setOnClickListener(mClickListener);
			fb.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_gift_black, 0, 0, 0);
		}
		
		// Twitter
		mTrafficTwitterContainer = rootView.findViewById(R.id.free_traf_twitter_container);
		TextView tw = rootView.findViewById(R.id.free_traf_twitter_val);
		if (mTwTraffic) {
			tw.setText("");
			tw.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_icon_check_active, 0, 0, 0);
		} else {
			mTrafficTwitterContainer.setOnClickListener(mClickListener);
			tw.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_gift_black, 0, 0, 0);
		}
		
		// The opaque background and the touch-consuming listener stop taps from reaching views
		// beneath this fragment's root.
		GuiUtils.makeOpaque(rootView);
		
		isUiAvailable = true;
	}
	
	private final void doneUI() {
		// Needs initUI to have run for this view, because the fields it set are used here without
		// null checks.
		mTrafficTwitterContainer.setOnClickListener(null);
		mTrafficTwitterContainer = null;
		
		mTrafficFacebookContainer.setOnClickListener(null);
		mTrafficFacebookContainer = null;
		
		mTrafficRateContainer.setOnClickListener(null);
		mTrafficRateContainer = null;
		
		mContactContainer.setOnClickListener(null);
		mContactContainer = null;
		
		mUpgradeButton.setOnClickListener(null);
		mUpgradeButton = null;
		
		GuiUtils.makeTranslucent(getView());
		
		isUiAvailable = false;
	}	
	
	private final void regClickListener() {
		if (mClickListener != null) {
			return;
		}
		
		mClickListener = new OnClickListener(this);
	}
	
	private final void unregClickListener() {
		if (mClickListener == null) {
			return;
		}
		
		mClickListener.onDestroy();
		mClickListener = null;
	}

	private static final class OnClickListener implements View.OnClickListener {

		/**
		 * Held weakly so that the views, which hold this listener, do not keep the fragment
		 * reachable.
		 */
		private final WeakReference<FreeDataFragment> mFragment;
		
		public OnClickListener(FreeDataFragment fragment) {
			mFragment = new WeakReference<FreeDataFragment>(fragment);
		}
		
		private final void onDestroy() {
			mFragment.clear();
		}
		
		@Override
		public final void onClick(View v) {
			// After onDestroy clears the reference, or once the fragment is collected, get returns
			// null and the tap is dropped.
			FreeDataFragment frgm = mFragment.get();
			if (frgm == null) {
				return;
			}
			frgm.onClick(v);
		}
	}
	
	private final void onClick(View v) {
		if (v == null) {
			return;
		}
		
		switch (v.getId()) {
		
			case R.id.free_traf_contacts_container:
			{
				// the contacts container is a layout, not a text view
				v.setOnClickListener(null);
				
				// Unlike the other rows, no field changes here, so a view rebuilt by this instance
				// shows the contacts row as clickable again.
				mCallbacks.onInviteContactsClicked();
			}
			break;
			case R.id.free_traf_fb_container:
			{
				// Setting mFbTraffic keeps the checked state for views rebuilt by initUI. Removing
				// the listener makes the row report at most once per view.
				TextView text = v.findViewById(R.id.free_traf_fb_val);
				mFbTraffic = true;
				text.setText("");
				text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_icon_check_active, 0, 0, 0);
				v.setOnClickListener(null);
				
				mCallbacks.onTrafficFacebookClicked();
			}
			break;
			case R.id.free_traf_rate_container:
			{
				TextView text = v.findViewById(R.id.free_traf_rate_val);
				mRateTraffic = true;
				text.setText("");
				text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_icon_check_active, 0, 0, 0);
				v.setOnClickListener(null);
				
				mCallbacks.onTrafficRateClicked();
			}
			break;
			case R.id.free_traf_twitter_container:
			{
				TextView text = v.findViewById(R.id.free_traf_twitter_val);
				mTwTraffic = true;
				text.setText("");
				text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_icon_check_active, 0, 0, 0);
				v.setOnClickListener(null);
				
				mCallbacks.onTrafficTwitterClicked();
			}
			break;
			// The upgrade button keeps its listener, so every tap reports again.
			case R.id.upgrade_btn:
			{
				mCallbacks.onUpgradeVPNPlanClicked();
			}
			break;
		
			default:
			{
				Log.w(TAG, "What the widget ???");
			}
			break;
		}
	}
	
	/**
	 * The five flags go into the arguments bundle, which stays with the fragment; onAttachCompat
	 * reads them back from there.
	 */
	public final static FreeDataFragment newInstance(boolean showContacts, boolean inviteSent, boolean rateTraffic, boolean fbTraffic, boolean twTraffic) {
		FreeDataFragment fragment = new FreeDataFragment();
		
		Bundle args = new Bundle();
		args.putBoolean(ARG_SHOW_CONTACTS, showContacts);
		args.putBoolean(ARG_IS_INVITE_SENT, inviteSent);
		args.putBoolean(ARG_IS_RATE_TRAFFIC, rateTraffic);
		args.putBoolean(ARG_IS_FB_TRAFFIC, fbTraffic);
		args.putBoolean(ARG_IS_TW_TRAFFIC, twTraffic);			
		fragment.setArguments(args);
		
		return fragment;
	}
	
}
