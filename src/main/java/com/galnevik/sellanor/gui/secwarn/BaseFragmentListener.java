package com.galnevik.sellanor.gui.secwarn;

import android.app.Fragment;

import java.lang.ref.WeakReference;

/**
 * A fragment listener that contains a reference to its fragment.
 */
abstract class BaseFragmentListener<T extends Fragment> {
	private final WeakReference<T> mFragment;        // A weak reference to the fragment.

	/**
	 * The weak reference lets the listener be held by a view without keeping the fragment alive.
	 */
	BaseFragmentListener(T fragment) {
		mFragment = new WeakReference<>(fragment);
	}

	/**
	 * Methods invoked from the corresponding fragment lifecycle method.
	 */
	final void onDestroy() {
		// Eliminate the reference to the fragment.
		mFragment.clear();
	}

	/**
	 * Getter of the fragment reference.
	 *
	 * @return the fragment reference or <b>null</b> if it is no longer reachable.
	 */
	protected final T getFragment() {
		// Also returns null once onDestroy has cleared the reference.
		return mFragment.get();
	}
}
