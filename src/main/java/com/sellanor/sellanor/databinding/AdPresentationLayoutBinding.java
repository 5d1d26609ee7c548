/*
 * Binds the ad_presentation_layout layout, whose root must be a LinearLayout, to a holder exposing
 * its ad frame and logo image. bind checks both required children in order and throws on the first
 * one missing; inflate creates the tree and delegates to bind.
 */
package com.sellanor.sellanor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sellanor.sellanor.R;

public final class AdPresentationLayoutBinding implements ViewBinding {
   public final FrameLayout adFrame;
   public final ImageView logoImg;
   private final LinearLayout rootView;

   private AdPresentationLayoutBinding(LinearLayout rootView, FrameLayout adFrame, ImageView logoImg) {
      this.rootView = rootView;
      this.adFrame = adFrame;
      this.logoImg = logoImg;
   }

   public static AdPresentationLayoutBinding bind(View view) {
      // id is reassigned before each lookup, so on failure it still names the first missing view.
      // If ad_frame is found but logo_img is not, id holds R.id.logo_img and the message names
      // that resource.
      int id = R.id.ad_frame;
      FrameLayout adFrame = (FrameLayout)ViewBindings.findChildViewById(view, id);
      if (adFrame != null) {
         id = R.id.logo_img;
         ImageView logoImg = (ImageView)ViewBindings.findChildViewById(view, id);
         if (logoImg != null) {
            return new AdPresentationLayoutBinding((LinearLayout)view, adFrame, logoImg);
         }
      }

      String resourceName = view.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
   }

   public static AdPresentationLayoutBinding inflate(LayoutInflater inflater) {
      return inflate(inflater, null, false);
   }

   public static AdPresentationLayoutBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      // parent is passed only so the inflater can build layout params; the view is added by hand
      // below when requested.
      View root = inflater.inflate(R.layout.ad_presentation_layout, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   @Override
   public LinearLayout getRoot() {
      return this.rootView;
   }
}
