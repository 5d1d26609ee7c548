/*
 * Binds the connect_options_dialog_layout layout, rooted in a FrameLayout, to a holder for two
 * card buttons, a header and two button labels. inflate creates the views and calls bind; bind
 * finds the five required children in a set order, builds the holder once all are present, and
 * otherwise throws naming the first ID it could not find.
 */
package com.sellanor.sellanor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.sellanor.sellanor.R;

/**
 * Instances are made only through bind, since the constructor is private; the inflate overloads
 * route through bind as well.
 */
public final class ConnectOptionsDialogLayoutBinding implements ViewBinding {
   /**
    * Both button fields are typed MaterialCardView, so the views with these IDs must be cards or
    * bind's cast fails.
    */
   public final MaterialCardView continueBtn;
   public final TextView dialogHeader;
   public final MaterialCardView freeTrialBtn;
   public final TextView optionsDialogContinueBtnTv;
   public final TextView optionsDialogGetPremiumBtnTv;
   private final FrameLayout rootView;

   private ConnectOptionsDialogLayoutBinding(FrameLayout rootView, MaterialCardView continueBtn, TextView dialogHeader, MaterialCardView freeTrialBtn, TextView optionsDialogContinueBtnTv, TextView optionsDialogGetPremiumBtnTv) {
      this.rootView = rootView;
      this.continueBtn = continueBtn;
      this.dialogHeader = dialogHeader;
      this.freeTrialBtn = freeTrialBtn;
      this.optionsDialogContinueBtnTv = optionsDialogContinueBtnTv;
      this.optionsDialogGetPremiumBtnTv = optionsDialogGetPremiumBtnTv;
   }

   public static ConnectOptionsDialogLayoutBinding bind(View view) {
      // Each step sets id before the search so the exception after the nested checks reports the
      // view that was missing, not the last one tried.
      int id = R.id.continue_btn;
      MaterialCardView continueBtn = (MaterialCardView)ViewBindings.findChildViewById(view, id);
      if (continueBtn != null) {
         id = R.id.dialog_header;
         TextView dialogHeader = (TextView)ViewBindings.findChildViewById(view, id);
         if (dialogHeader != null) {
            id = R.id.free_trial_btn;
            MaterialCardView freeTrialBtn = (MaterialCardView)ViewBindings.findChildViewById(view, id);
            if (freeTrialBtn != null) {
               id = R.id.options_dialog_continue_btn_tv;
               // The locals drop the options_dialog_ prefix, but they are passed in constructor
               // order into the fields that keep it.
               TextView continueBtnTv = (TextView)ViewBindings.findChildViewById(view, id);
               if (continueBtnTv != null) {
                  id = R.id.options_dialog_get_premium_btn_tv;
                  TextView getPremiumBtnTv = (TextView)ViewBindings.findChildViewById(view, id);
                  if (getPremiumBtnTv != null) {
                     return new ConnectOptionsDialogLayoutBinding((FrameLayout)view, continueBtn, dialogHeader, freeTrialBtn, continueBtnTv, getPremiumBtnTv);
                  }
               }
            }
         }
      }

      // Reached only when some lookup returned null; getResourceName turns the numeric ID into its
      // resource name for the message.
      String resourceName = view.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
   }

   public static ConnectOptionsDialogLayoutBinding inflate(LayoutInflater inflater) {
      return inflate(inflater, null, false);
   }

   public static ConnectOptionsDialogLayoutBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      // The root is inflated detached and added to parent afterwards, so bind receives this root
      // view rather than parent.
      View root = inflater.inflate(R.layout.connect_options_dialog_layout, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   @Override
   public FrameLayout getRoot() {
      return this.rootView;
   }
}
