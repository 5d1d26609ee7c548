/*
 * Uses a bare clickable View as the whole screen of a platform android.app.Fragment and routes its
 * clicks through a nested listener that holds the fragment only weakly. The listener is created in
 * onCreateView and cleared and dropped in onDestroyView, so a click arriving after teardown finds
 * no fragment and is ignored.
 */
package com.galnevik.sellanor.gui.secwarn;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galnevik.sellanor.gui.GuiUtils;

public final class SecurityWarningFragment extends Fragment {
	static final String TAG = SecurityWarningFragment.class.getName();

	private FragmentListener mFragmentListener = null;
	private View mRoot = null;

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		regFragmentListener();
		mRoot = new View(inflater.getContext());
		mRoot.setOnClickListener(mFragmentListener);
		GuiUtils.makeOpaque(mRoot);
		return mRoot;
	}

	@Override
	public final void onDestroyView() {
		GuiUtils.makeTranslucent(mRoot);
		// Detaches the listener from the view before the weak reference is cleared.
		mRoot.setOnClickListener(null);
		mRoot = null;
		unRegFragmentListener();
		super.onDestroyView();
	}

	private final void regFragmentListener() {
		// Reuses an existing listener instead of creating a second one.
		if (mFragmentListener != null) return;
		mFragmentListener = FragmentListener.onCreate(this);
	}

	private final void unRegFragmentListener() {
		if (mFragmentListener == null) return;
		mFragmentListener.onDestroy();
		mFragmentListener = null;
	}

	private final void onRootClick() {

	}

	/**
	 * The listener for fragment events.
	 */
	private static final class FragmentListener
	extends BaseFragmentListener<SecurityWarningFragment>
	implements View.OnClickListener {
		private FragmentListener(final SecurityWarningFragment fragment) {
			super(fragment);
		}

		@Override public final void onClick(final View v) {
			final SecurityWarningFragment fragment = getFragment();
			// Null once onDestroy cleared the weak reference or the fragment was collected.
			if (fragment == null) return;
			fragment.onRootClick();
		}

		private static final FragmentListener onCreate(final SecurityWarningFragment fragment) {
			return new FragmentListener(fragment);
		}
	}
}
