/*
 * Wraps the onboarding_layout layout, whose root is itself an OnboardingViewPager, so bind does no
 * child lookups and exposes that root both through getRoot and as videoPager.
 */
package com.sellanor.sellanor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.sellanor.sellanor.R;
import com.galnevik.sellanor.gui.onboarding.OnboardingViewPager;

public final class OnboardingLayoutBinding implements ViewBinding {
  @NonNull
  private final OnboardingViewPager rootView;

  @NonNull
  public final OnboardingViewPager videoPager;

  private OnboardingLayoutBinding(@NonNull OnboardingViewPager rootView,
      @NonNull OnboardingViewPager videoPager) {
    this.rootView = rootView;
    this.videoPager = videoPager;
  }

  @Override
  @NonNull
  public OnboardingViewPager getRoot() {
    return rootView;
  }

  @NonNull
  public static OnboardingLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OnboardingLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching; addView then attaches it, so attachToParent set to true needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.onboarding_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OnboardingLayoutBinding bind(@NonNull View rootView) {
    // Casting null would not fail, so without this check bind could build a binding whose fields
    // are null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The pager is the root itself; a root of another type fails here with a ClassCastException.
    OnboardingViewPager videoPager = (OnboardingViewPager) rootView;

    return new OnboardingLayoutBinding((OnboardingViewPager) rootView, videoPager);
  }
}
