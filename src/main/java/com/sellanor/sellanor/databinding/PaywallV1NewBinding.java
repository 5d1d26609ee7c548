/*
 * Binds the paywall_v1_new layout: each public final field holds one view from that layout, found
 * by its id, and the private root is the LinearLayout at the top of the tree. The inflate
 * overloads build the view tree and pass its root to bind. bind looks up every required child in a
 * fixed order and either builds the binding or throws NullPointerException naming the first id it
 * could not find. Callers therefore get either a binding whose fields are all non-null or no
 * binding at all. Nothing is looked up again later, so the fields keep pointing at the views found
 * at bind time.
 */
package com.sellanor.sellanor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sellanor.sellanor.R;

public final class PaywallV1NewBinding implements ViewBinding {
  /**
   * Exposed only through getRoot. Every public field below is a descendant of this view, because
   * bind searches only beneath it.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * btnTopStripe1 and btnTopStripe2 are typed as plain View, so bind accepts any view class under
   * those ids. A caller that needs a narrower type must cast the view itself.
   */
  @NonNull
  public final View btnTopStripe1;

  @NonNull
  public final View btnTopStripe2;

  @NonNull
  public final ConstraintLayout buttonsLayout;

  @NonNull
  public final RelativeLayout buttonsLayoutOuter;

  @NonNull
  public final LinearLayout featuresTextLayout;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final ConstraintLayout optionsTitleLayout;

  /**
   * paywallBtn1 to paywallBtn3 are also plain View. They are looked up under different ids from
   * paywallOptionBtn1 to paywallOptionBtn3, so each group can be moved or removed in the layout
   * without affecting the other.
   */
  @NonNull
  public final View paywallBtn1;

  @NonNull
  public final View paywallBtn2;

  @NonNull
  public final View paywallBtn3;

  @NonNull
  public final TextView paywallBtnHeader1;

  @NonNull
  public final TextView paywallBtnHeader2;

  @NonNull
  public final TextView paywallButtonSummary1;

  @NonNull
  public final TextView paywallButtonSummary2;

  @NonNull
  public final TextView paywallButtonSummary3;

  @NonNull
  public final TextView paywallButtonTitle1;

  @NonNull
  public final TextView paywallButtonTitle2;

  @NonNull
  public final TextView paywallButtonTitle3;

  /**
   * Declared as ImageButton, so the element under paywall_closeBtn must be an ImageButton or a
   * subclass, or bind fails with ClassCastException.
   */
  @NonNull
  public final ImageButton paywallCloseBtn;

  @NonNull
  public final ConstraintLayout paywallContainerA;

  @NonNull
  public final ConstraintLayout paywallOptionBtn1;

  @NonNull
  public final ConstraintLayout paywallOptionBtn2;

  @NonNull
  public final ConstraintLayout paywallOptionBtn3;

  @NonNull
  public final TextView paywallOptionsSubtitle;

  @NonNull
  public final TextView paywallOptionsTitle;

  @NonNull
  public final TextView paywallSubtitle;

  @NonNull
  public final TextView skuDescrLbl;

  @NonNull
  public final AppCompatButton subscribeBtn;

  /**
   * textView5 is a TextView, while textView6 to textView9 are AppCompatTextView. These declared
   * types are what bind checks each view against, so changing an element's class in the layout
   * must keep it compatible with the field type here.
   */
  @NonNull
  public final TextView textView5;

  @NonNull
  public final AppCompatTextView textView6;

  @NonNull
  public final AppCompatTextView textView7;

  @NonNull
  public final AppCompatTextView textView8;

  @NonNull
  public final AppCompatTextView textView9;

  /**
   * Private, so bind is the only way in. bind calls this only after every lookup has succeeded, so
   * no argument is null and the fields never need null checks later.
   */
  private PaywallV1NewBinding(@NonNull LinearLayout rootView, @NonNull View btnTopStripe1,
      @NonNull View btnTopStripe2, @NonNull ConstraintLayout buttonsLayout,
      @NonNull RelativeLayout buttonsLayoutOuter, @NonNull LinearLayout featuresTextLayout,
      @NonNull ImageView imageView, @NonNull ConstraintLayout optionsTitleLayout,
      @NonNull View paywallBtn1, @NonNull View paywallBtn2, @NonNull View paywallBtn3,
      @NonNull TextView paywallBtnHeader1, @NonNull TextView paywallBtnHeader2,
      @NonNull TextView paywallButtonSummary1, @NonNull TextView paywallButtonSummary2,
      @NonNull TextView paywallButtonSummary3, @NonNull TextView paywallButtonTitle1,
      @NonNull TextView paywallButtonTitle2, @NonNull TextView paywallButtonTitle3,
      @NonNull ImageButton paywallCloseBtn, @NonNull ConstraintLayout paywallContainerA,
      @NonNull ConstraintLayout paywallOptionBtn1, @NonNull ConstraintLayout paywallOptionBtn2,
      @NonNull ConstraintLayout paywallOptionBtn3, @NonNull TextView paywallOptionsSubtitle,
      @NonNull TextView paywallOptionsTitle, @NonNull TextView paywallSubtitle,
      @NonNull TextView skuDescrLbl, @NonNull AppCompatButton subscribeBtn,
      @NonNull TextView textView5, @NonNull AppCompatTextView textView6,
      @NonNull AppCompatTextView textView7, @NonNull AppCompatTextView textView8,
      @NonNull AppCompatTextView textView9) {
    this.rootView = rootView;
    this.btnTopStripe1 = btnTopStripe1;
    this.btnTopStripe2 = btnTopStripe2;
    this.buttonsLayout = buttonsLayout;
    this.buttonsLayoutOuter = buttonsLayoutOuter;
    this.featuresTextLayout = featuresTextLayout;
    this.imageView = imageView;
    this.optionsTitleLayout = optionsTitleLayout;
    this.paywallBtn1 = paywallBtn1;
    this.paywallBtn2 = paywallBtn2;
    this.paywallBtn3 = paywallBtn3;
    this.paywallBtnHeader1 = paywallBtnHeader1;
    this.paywallBtnHeader2 = paywallBtnHeader2;
    this.paywallButtonSummary1 = paywallButtonSummary1;
    this.paywallButtonSummary2 = paywallButtonSummary2;
    this.paywallButtonSummary3 = paywallButtonSummary3;
    this.paywallButtonTitle1 = paywallButtonTitle1;
    this.paywallButtonTitle2 = paywallButtonTitle2;
    this.paywallButtonTitle3 = paywallButtonTitle3;
    this.paywallCloseBtn = paywallCloseBtn;
    this.paywallContainerA = paywallContainerA;
    this.paywallOptionBtn1 = paywallOptionBtn1;
    this.paywallOptionBtn2 = paywallOptionBtn2;
    this.paywallOptionBtn3 = paywallOptionBtn3;
    this.paywallOptionsSubtitle = paywallOptionsSubtitle;
    this.paywallOptionsTitle = paywallOptionsTitle;
    this.paywallSubtitle = paywallSubtitle;
    this.skuDescrLbl = skuDescrLbl;
    this.subscribeBtn = subscribeBtn;
    this.textView5 = textView5;
    this.textView6 = textView6;
    this.textView7 = textView7;
    this.textView8 = textView8;
    this.textView9 = textView9;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same object bind received, cast to LinearLayout, not a copy or a wrapper.
    return rootView;
  }

  @NonNull
  public static PaywallV1NewBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a detached tree. With no parent, the root's layout_ attributes get no LayoutParams,
    // and the caller must add getRoot() to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PaywallV1NewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent only so the root's LayoutParams are built for that parent's type. attach is
    // always false here, so inflate returns the layout's own root rather than parent. If true were
    // passed, root would be the parent, and bind would then search and cast the wrong view.
    View root = inflater.inflate(R.layout.paywall_v1_new, parent, false);
    if (attachToParent) {
      // A non-null parent is required whenever attachToParent is true. The add happens before
      // bind, so if bind then throws, the tree is already in parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PaywallV1NewBinding bind(@NonNull View rootView) {
    // Leaves the labeled block at the first missing view; id then names that view.
    int id;
    missingId: {
      // Each step stores the id before its lookup, so the order of steps decides which id is
      // reported when several are absent. For example, with both paywallBtn2 and textView9
      // missing, the error names paywallBtn2 and textView9 is never searched for.
      id = R.id.btnTopStripe1;
      // findChildViewById searches the descendants of rootView, not rootView itself, and yields
      // null when no descendant carries the id.
      View btnTopStripe1 = ViewBindings.findChildViewById(rootView, id);
      if (btnTopStripe1 == null) {
        break missingId;
      }

      id = R.id.btnTopStripe2;
      View btnTopStripe2 = ViewBindings.findChildViewById(rootView, id);
      if (btnTopStripe2 == null) {
        break missingId;
      }

      id = R.id.buttons_layout;
      // The generic lookup result is cast to the declared type on assignment. A view with this id
      // that is not a ConstraintLayout therefore raises ClassCastException here rather than the
      // missing-view error.
      ConstraintLayout buttonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonsLayout == null) {
        break missingId;
      }

      id = R.id.buttons_layout_outer;
      RelativeLayout buttonsLayoutOuter = ViewBindings.findChildViewById(rootView, id);
      if (buttonsLayoutOuter == null) {
        break missingId;
      }

      id = R.id.featuresTextLayout;
      LinearLayout featuresTextLayout = ViewBindings.findChildViewById(rootView, id);
      if (featuresTextLayout == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.options_title_layout;
      ConstraintLayout optionsTitleLayout = ViewBindings.findChildViewById(rootView, id);
      if (optionsTitleLayout == null) {
        break missingId;
      }

      id = R.id.paywallBtn1;
      View paywallBtn1 = ViewBindings.findChildViewById(rootView, id);
      if (paywallBtn1 == null) {
        break missingId;
      }

      id = R.id.paywallBtn2;
      View paywallBtn2 = ViewBindings.findChildViewById(rootView, id);
      if (paywallBtn2 == null) {
        break missingId;
      }

      id = R.id.paywallBtn3;
      View paywallBtn3 = ViewBindings.findChildViewById(rootView, id);
      if (paywallBtn3 == null) {
        break missingId;
      }

      id = R.id.paywallBtnHeader1;
      TextView paywallBtnHeader1 = ViewBindings.findChildViewById(rootView, id);
      if (paywallBtnHeader1 == null) {
        break missingId;
      }

      id = R.id.paywallBtnHeader2;
      TextView paywallBtnHeader2 = ViewBindings.findChildViewById(rootView, id);
      if (paywallBtnHeader2 == null) {
        break missingId;
      }

      id = R.id.paywall_button_summary_1;
      TextView paywallButtonSummary1 = ViewBindings.findChildViewById(rootView, id);
      if (paywallButtonSummary1 == null) {
        break missingId;
      }

      id = R.id.paywall_button_summary_2;
      TextView paywallButtonSummary2 = ViewBindings.findChildViewById(rootView, id);
      if (paywallButtonSummary2 == null) {
        break missingId;
      }

      id = R.id.paywall_button_summary_3;
      TextView paywallButtonSummary3 = ViewBindings.findChildViewById(rootView, id);
      if (paywallButtonSummary3 == null) {
        break missingId;
      }

      id = R.id.paywall_button_title_1;
      TextView paywallButtonTitle1 = ViewBindings.findChildViewById(rootView, id);
      if (paywallButtonTitle1 == null) {
        break missingId;
      }

      id = R.id.paywall_button_title_2;
      TextView paywallButtonTitle2 = ViewBindings.findChildViewById(rootView, id);
      if (paywallButtonTitle2 == null) {
        break missingId;
      }

      id = R.id.paywall_button_title_3;
      TextView paywallButtonTitle3 = ViewBindings.findChildViewById(rootView, id);
      if (paywallButtonTitle3 == null) {
        break missingId;
      }

      id = R.id.paywall_closeBtn;
      ImageButton paywallCloseBtn = ViewBindings.findChildViewById(rootView, id);
      if (paywallCloseBtn == null) {
        break missingId;
      }

      id = R.id.paywallContainerA;
      ConstraintLayout paywallContainerA = ViewBindings.findChildViewById(rootView, id);
      if (paywallContainerA == null) {
        break missingId;
      }

      id = R.id.paywall_option_btn_1;
      ConstraintLayout paywallOptionBtn1 = ViewBindings.findChildViewById(rootView, id);
      if (paywallOptionBtn1 == null) {
        break missingId;
      }

      id = R.id.paywall_option_btn_2;
      ConstraintLayout paywallOptionBtn2 = ViewBindings.findChildViewById(rootView, id);
      if (paywallOptionBtn2 == null) {
        break missingId;
      }

      id = R.id.paywall_option_btn_3;
      ConstraintLayout paywallOptionBtn3 = ViewBindings.findChildViewById(rootView, id);
      if (paywallOptionBtn3 == null) {
        break missingId;
      }

      id = R.id.paywall_options_subtitle;
      TextView paywallOptionsSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (paywallOptionsSubtitle == null) {
        break missingId;
      }

      id = R.id.paywall_options_title;
      TextView paywallOptionsTitle = ViewBindings.findChildViewById(rootView, id);
      if (paywallOptionsTitle == null) {
        break missingId;
      }

      id = R.id.paywall_subtitle;
      TextView paywallSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (paywallSubtitle == null) {
        break missingId;
      }

      id = R.id.sku_descr_lbl;
      TextView skuDescrLbl = ViewBindings.findChildViewById(rootView, id);
      if (skuDescrLbl == null) {
        break missingId;
      }

      id = R.id.subscribeBtn;
      // Same cast rule: the element under subscribeBtn must be an AppCompatButton or a subclass
      // for this assignment to succeed.
      AppCompatButton subscribeBtn = ViewBindings.findChildViewById(rootView, id);
      if (subscribeBtn == null) {
        break missingId;
      }

      id = R.id.textView5;
      TextView textView5 = ViewBindings.findChildViewById(rootView, id);
      if (textView5 == null) {
        break missingId;
      }

      id = R.id.textView6;
      AppCompatTextView textView6 = ViewBindings.findChildViewById(rootView, id);
      if (textView6 == null) {
        break missingId;
      }

      id = R.id.textView7;
      AppCompatTextView textView7 = ViewBindings.findChildViewById(rootView, id);
      if (textView7 == null) {
        break missingId;
      }

      id = R.id.textView8;
      AppCompatTextView textView8 = ViewBindings.findChildViewById(rootView, id);
      if (textView8 == null) {
        break missingId;
      }

      id = R.id.textView9;
      AppCompatTextView textView9 = ViewBindings.findChildViewById(rootView, id);
      if (textView9 == null) {
        break missingId;
      }

      // Reached only when all null checks above passed. The cast succeeds only if the layout root
      // is a LinearLayout; otherwise it throws ClassCastException after all lookups have already
      // run.
      return new PaywallV1NewBinding((LinearLayout) rootView, btnTopStripe1, btnTopStripe2,
          buttonsLayout, buttonsLayoutOuter, featuresTextLayout, imageView, optionsTitleLayout,
          paywallBtn1, paywallBtn2, paywallBtn3, paywallBtnHeader1, paywallBtnHeader2,
          paywallButtonSummary1, paywallButtonSummary2, paywallButtonSummary3, paywallButtonTitle1,
          paywallButtonTitle2, paywallButtonTitle3, paywallCloseBtn, paywallContainerA,
          paywallOptionBtn1, paywallOptionBtn2, paywallOptionBtn3, paywallOptionsSubtitle,
          paywallOptionsTitle, paywallSubtitle, skuDescrLbl, subscribeBtn, textView5, textView6,
          textView7, textView8, textView9);
    }
    // getResourceName returns the full name in package:type/entry form. For example, a missing
    // btnTopStripe1 gives a message ending in com.sellanor.sellanor:id/btnTopStripe1.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so callers of inflate and bind are not forced to handle a layout
    // that lacks a required id. The error surfaces at bind time instead.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
