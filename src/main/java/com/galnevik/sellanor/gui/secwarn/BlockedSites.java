/*
 * Shows the blocked-sites screen and hands its apply button to the host, which is cast to
 * MainFragment.ConnectBtnClickListener during attach, so a host without that interface throws
 * ClassCastException. Both onAttach overloads end in onAttachInternal, and the root view is made
 * opaque on creation and translucent again when the view is destroyed.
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sellanor.sellanor.R;
import com.galnevik.sellanor.gui.GuiUtils;
import com.galnevik.sellanor.gui.MainFragment;

public class BlockedSites extends Fragment {
	static final String TAG = BlockedSites.class.getName();
	private MainFragment.ConnectBtnClickListener mConnectListener;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onAttach(final Activity activity) {
		onAttachHoneycomb(activity);
		// On M and later onAttach(Context) sets the listener, so this overload stops after the
		// superclass call to avoid assigning it twice.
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
		final View rootView = inflater.inflate(R.layout.fragment_blockedsites, null);
		final TextView applyBtn = rootView.findViewById(R.id.fragment_blockedsites_apply_btn);
		applyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The listener was set during attach, which comes before the view and its button
				// exist.
				mConnectListener.onConnectBtnClicked();
			}
		});
		GuiUtils.makeOpaque(rootView);
		return rootView;
	}

	@Override
	public final void onDestroyView() {
		final View rootView = getView();
		// Runs before super.onDestroyView and pairs with the makeOpaque call in onCreateView.
		GuiUtils.makeTranslucent(rootView);
		super.onDestroyView();
	}
}
