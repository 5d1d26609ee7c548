/*
 * Wraps the onboarding_item layout: a ConstraintLayout root, also exposed as container, plus five
 * required children found by id. inflate passes the inflated root to bind. bind resolves the
 * children in a fixed order and stops at the first missing one, reporting it; otherwise it hands
 * everything to the private constructor. The fields are final and set once, so a binding holds the
 * same view instances for as long as it exists.
 */
package com.sellanor.sellanor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sellanor.sellanor.R;

public final class OnboardingItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The same object as rootView, not a separate child; both names refer to the root.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final AppCompatButton nextStepBtn;

  @NonNull
  public final TextView onboardingTitleLbl;

  @NonNull
  public final ConstraintLayout titleLayout;

  @NonNull
  public final ImageView videoView;

  @NonNull
  public final ConstraintLayout videoViewLayout;

  /**
   * Only bind calls this, and only after every lookup succeeded, so every argument is non-null.
   */
  private OnboardingItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout container, @NonNull AppCompatButton nextStepBtn,
      @NonNull TextView onboardingTitleLbl, @NonNull ConstraintLayout titleLayout,
      @NonNull ImageView videoView, @NonNull ConstraintLayout videoViewLayout) {
    this.rootView = rootView;
    this.container = container;
    this.nextStepBtn = nextStepBtn;
    this.onboardingTitleLbl = onboardingTitleLbl;
    this.titleLayout = titleLayout;
    this.videoView = videoView;
    this.videoViewLayout = videoViewLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OnboardingItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OnboardingItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only shapes the layout params here; attaching is done separately by addView, which
    // requires parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.onboarding_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OnboardingItemBinding bind(@NonNull View rootView) {
    // On a missing view, breaks out with its id left in "id".
    int id;
    missingId: {
      // Cast before any lookup and needs no id check; a root that is not a ConstraintLayout throws
      // ClassCastException here rather than being reported as a missing id.
      ConstraintLayout container = (ConstraintLayout) rootView;

      // Checks run in this order, so when several views are missing only the first is named. For
      // example, with both nextStepBtn and videoView absent, id stays R.id.nextStepBtn.
      id = R.id.nextStepBtn;
      AppCompatButton nextStepBtn = ViewBindings.findChildViewById(rootView, id);
      if (nextStepBtn == null) {
        break missingId;
      }

      id = R.id.onboarding_title_lbl;
      TextView onboardingTitleLbl = ViewBindings.findChildViewById(rootView, id);
      if (onboardingTitleLbl == null) {
        break missingId;
      }

      id = R.id.title_layout;
      ConstraintLayout titleLayout = ViewBindings.findChildViewById(rootView, id);
      if (titleLayout == null) {
        break missingId;
      }

      id = R.id.videoView;
      ImageView videoView = ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      id = R.id.videoViewLayout;
      ConstraintLayout videoViewLayout = ViewBindings.findChildViewById(rootView, id);
      if (videoViewLayout == null) {
        break missingId;
      }

      // The root is cast a second time for the rootView field; it is the same object already
      // stored as container.
      return new OnboardingItemBinding((ConstraintLayout) rootView, container, nextStepBtn,
          onboardingTitleLbl, titleLayout, videoView, videoViewLayout);
    }
    // Reached only through a break; id still holds the failing lookup, and its resource name makes
    // the message readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
