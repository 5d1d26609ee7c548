/*
 * Shows the unsafe-network screen: the header icon depends on whether the device is on Wi-Fi, the
 * title joins the network name from MainActivity with a string resource, and the apply button
 * calls the host's onConnectBtnClicked. The host is cast to MainFragment.ConnectBtnClickListener
 * while attaching, so it must implement that interface. Creating the view makes the root opaque
 * and tearing it down makes it translucent.
 */
package com.galnevik.sellanor.gui.secwarn;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sellanor.sellanor.R;
import com.galnevik.sellanor.gui.Connectivity;
import com.galnevik.sellanor.gui.GuiUtils;
import com.galnevik.sellanor.gui.MainActivity;
import com.galnevik.sellanor.gui.MainFragment;

public class UnsafeWifi extends Fragment {
	private MainFragment.ConnectBtnClickListener mConnectListener;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onAttach(final Activity activity) {
		onAttachHoneycomb(activity);
		// On M and later the Context overload sets the listener, so this one returns right after
		// calling super.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return;
		onAttachInternal(activity);
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onAttach(final Context context) {
		onAttachMarshmallow(context);
		onAttachInternal(context);
	}

	private final void onAttachHoneycomb(final Activity activity) {
		super.onAttach(activity);
	}

	@TargetApi(Build.VERSION_CODES.M)
	private final void onAttachMarshmallow(final Context context) {
		super.onAttach(context);
	}

	private final void onAttachInternal(final Context context) {
		mConnectListener = (MainFragment.ConnectBtnClickListener)context;
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_unsafewifi, null);
		final ImageView title = rootView.findViewById(R.id.fragment_unsafewifi_title);
		// Wi-Fi gets the Wi-Fi warning icon; every case where isConnectedWifi is false gets the
		// mobile-data icon.
		if (Connectivity.isConnectedWifi(getActivity()))
			title.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_wifi_unsafe_big));
		else
			title.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_3g_unsafe_big));
		final TextView titleText = rootView.findViewById(R.id.fragment_unsafeapps_title_text);
		// A network named Home yields a space, Home, a space, then the title string.
		titleText.setText(" " + MainActivity.getNetworkName(getActivity()) + " " + getString(R.string.unsafe_wifi_title));
		final TextView applyBtn = rootView.findViewById(R.id.fragment_unsafewifi_apply_btn);
		applyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Set during attach, before any view exists.
				mConnectListener.onConnectBtnClicked();
			}
		});
		GuiUtils.makeOpaque(rootView);
		return rootView;
	}

	@Override
	public final void onDestroyView() {
		final View rootView = getView();
		GuiUtils.makeTranslucent(rootView);
		// Runs before the superclass tears the view down, pairing with makeOpaque.
		super.onDestroyView();
	}
}
