/*
 * Wraps the views of the layout_purchase layout so callers reach each child through a typed final
 * field instead of repeated id lookups. Both inflate overloads build the view tree from the layout
 * resource and hand its root to bind. bind resolves every required child by id in a fixed order
 * and passes them to the private constructor. A binding is therefore only created once all twelve
 * children are found; if any is absent, bind throws before an instance exists.
 */
package com.sellanor.sellanor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sellanor.sellanor.R;
import com.galnevik.sellanor.widgets.TopTextView;
import com.galnevik.sellanor.widgets.TwoAlignTextView;

public final class LayoutPurchaseBinding implements ViewBinding {
  /**
   * The root of the inflated tree, kept private and reached only through getRoot; bind casts it to
   * FrameLayout, so a root of another type fails there with a ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each public field below holds the child bind found under the matching id. The fields are final
   * and set only by the constructor, so a binding keeps pointing at the same view instances for as
   * long as it exists.
   */
  @NonNull
  public final TwoAlignTextView buttonPurchaseTrial;

  @NonNull
  public final Button buttonSplashAds;

  @NonNull
  public final TwoAlignTextView buyAnnualSubs;

  @NonNull
  public final TwoAlignTextView buyMonthlySubs;

  @NonNull
  public final TextView choosePlanBlockCaptionTextView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final LinearLayout purchaseContainer;

  @NonNull
  public final TopTextView purchaseDiscount;

  @NonNull
  public final TopTextView purchaseOffer;

  @NonNull
  public final TextView purchaseSubtitle2;

  @NonNull
  public final TextView purchaseSubtitleTrial;

  @NonNull
  public final TextView textviewTerms;

  /**
   * Stores the references without checking them; the non-null guarantee comes from bind, the only
   * caller, which calls this only after every lookup has succeeded.
   */
  private LayoutPurchaseBinding(@NonNull FrameLayout rootView,
      @NonNull TwoAlignTextView buttonPurchaseTrial, @NonNull Button buttonSplashAds,
      @NonNull TwoAlignTextView buyAnnualSubs, @NonNull TwoAlignTextView buyMonthlySubs,
      @NonNull TextView choosePlanBlockCaptionTextView, @NonNull ImageView imageView,
      @NonNull LinearLayout purchaseContainer, @NonNull TopTextView purchaseDiscount,
      @NonNull TopTextView purchaseOffer, @NonNull TextView purchaseSubtitle2,
      @NonNull TextView purchaseSubtitleTrial, @NonNull TextView textviewTerms) {
    this.rootView = rootView;
    this.buttonPurchaseTrial = buttonPurchaseTrial;
    this.buttonSplashAds = buttonSplashAds;
    this.buyAnnualSubs = buyAnnualSubs;
    this.buyMonthlySubs = buyMonthlySubs;
    this.choosePlanBlockCaptionTextView = choosePlanBlockCaptionTextView;
    this.imageView = imageView;
    this.purchaseContainer = purchaseContainer;
    this.purchaseDiscount = purchaseDiscount;
    this.purchaseOffer = purchaseOffer;
    this.purchaseSubtitle2 = purchaseSubtitle2;
    this.purchaseSubtitleTrial = purchaseSubtitleTrial;
    this.textviewTerms = textviewTerms;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the same view passed to bind, typed as FrameLayout rather than View so callers need
    // no cast.
    return rootView;
  }

  @NonNull
  public static LayoutPurchaseBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params derived from a parent and is not added
    // anywhere, so the caller must attach it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutPurchaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, even when attachToParent is true. Passing parent still
    // lets the inflater build layout params for it, and the explicit addView below does the
    // attaching. When attachToParent is true, parent must be non-null because addView is called on
    // it.
    View root = inflater.inflate(R.layout.layout_purchase, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutPurchaseBinding bind(@NonNull View rootView) {
    // On a missing view, breaks out with its id left in "id".
    int id;
    // Lookups run in a fixed order and stop at the first child that is missing, so only that one
    // is reported even if several are absent. For example, if button_purchase_trial is found but
    // button_splash_ads is not, the block is left at the second check with id equal to
    // R.id.button_splash_ads.
    missingId: {
      id = R.id.button_purchase_trial;
      // findChildViewById returns null when no view with this id exists below rootView, and that
      // null is the condition each check tests.
      TwoAlignTextView buttonPurchaseTrial = ViewBindings.findChildViewById(rootView, id);
      if (buttonPurchaseTrial == null) {
        break missingId;
      }

      id = R.id.button_splash_ads;
      Button buttonSplashAds = ViewBindings.findChildViewById(rootView, id);
      if (buttonSplashAds == null) {
        break missingId;
      }

      id = R.id.buy_annual_subs;
      TwoAlignTextView buyAnnualSubs = ViewBindings.findChildViewById(rootView, id);
      if (buyAnnualSubs == null) {
        break missingId;
      }

      id = R.id.buy_monthly_subs;
      TwoAlignTextView buyMonthlySubs = ViewBindings.findChildViewById(rootView, id);
      if (buyMonthlySubs == null) {
        break missingId;
      }

      id = R.id.choosePlanBlockCaptionTextView;
      TextView choosePlanBlockCaptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (choosePlanBlockCaptionTextView == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.purchase_container;
      LinearLayout purchaseContainer = ViewBindings.findChildViewById(rootView, id);
      if (purchaseContainer == null) {
        break missingId;
      }

      id = R.id.purchase_discount;
      TopTextView purchaseDiscount = ViewBindings.findChildViewById(rootView, id);
      if (purchaseDiscount == null) {
        break missingId;
      }

      id = R.id.purchase_offer;
      TopTextView purchaseOffer = ViewBindings.findChildViewById(rootView, id);
      if (purchaseOffer == null) {
        break missingId;
      }

      id = R.id.purchase_subtitle2;
      TextView purchaseSubtitle2 = ViewBindings.findChildViewById(rootView, id);
      if (purchaseSubtitle2 == null) {
        break missingId;
      }

      id = R.id.purchase_subtitle_trial;
      TextView purchaseSubtitleTrial = ViewBindings.findChildViewById(rootView, id);
      if (purchaseSubtitleTrial == null) {
        break missingId;
      }

      id = R.id.textview_terms;
      TextView textviewTerms = ViewBindings.findChildViewById(rootView, id);
      if (textviewTerms == null) {
        break missingId;
      }

      // Reached only when all twelve lookups succeeded; the FrameLayout cast is the last thing
      // here that can fail.
      return new LayoutPurchaseBinding((FrameLayout) rootView, buttonPurchaseTrial, buttonSplashAds,
          buyAnnualSubs, buyMonthlySubs, choosePlanBlockCaptionTextView, imageView,
          purchaseContainer, purchaseDiscount, purchaseOffer, purchaseSubtitle2,
          purchaseSubtitleTrial, textviewTerms);
    }
    // Reached only through a break; turns the numeric id into its package:type/entry resource name
    // so the message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    // Unchecked, so callers of inflate and bind need no try block; it means the inflated layout
    // lacks a view this binding requires.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
