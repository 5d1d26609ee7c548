/*
 * Wraps the payw_main layout, whose root is itself a FragmentContainerView, so bind does no
 * lookups and exposes that root both through getRoot and as paywallContainer.
 */
package com.sellanor.sellanor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import com.sellanor.sellanor.R;

public final class PaywMainBinding implements ViewBinding {
  @NonNull
  private final FragmentContainerView rootView;

  @NonNull
  public final FragmentContainerView paywallContainer;

  private PaywMainBinding(@NonNull FragmentContainerView rootView,
      @NonNull FragmentContainerView paywallContainer) {
    this.rootView = rootView;
    this.paywallContainer = paywallContainer;
  }

  @Override
  @NonNull
  public FragmentContainerView getRoot() {
    return rootView;
  }

  @NonNull
  public static PaywMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PaywMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; addView does the attaching, so parent must be
    // non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.payw_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PaywMainBinding bind(@NonNull View rootView) {
    // Casting null would succeed silently, so this check is what keeps the binding's fields from
    // being null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // paywallContainer is the same object as the root, not a child; a root of another type fails
    // here with a ClassCastException.
    FragmentContainerView paywallContainer = (FragmentContainerView) rootView;

    return new PaywMainBinding((FragmentContainerView) rootView, paywallContainer);
  }
}
