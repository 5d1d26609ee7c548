/*
 * Binds the api_confirm layout, whose root is a ScrollView, to a holder with its check box, icon
 * and two text views. inflate builds the view tree and calls bind, which resolves the four
 * children in a fixed order and stops at the first missing one with an exception naming its ID.
 */
package com.sellanor.sellanor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sellanor.sellanor.R;

public final class ApiConfirmBinding implements ViewBinding {
   public final CheckBox check;
   public final ImageView icon;
   public final TextView prompt;
   /**
    * Kept private and exposed through getRoot, which narrows the ViewBinding return type to
    * ScrollView.
    */
   private final ScrollView rootView;
   public final TextView warning;

   private ApiConfirmBinding(ScrollView rootView, CheckBox check, ImageView icon, TextView prompt, TextView warning) {
      this.rootView = rootView;
      this.check = check;
      this.icon = icon;
      this.prompt = prompt;
      this.warning = warning;
   }

   public static ApiConfirmBinding bind(View view) {
      // Lookups run check, icon, prompt, warning; when one fails, id holds the ID just searched
      // for, so later views are never looked up.
      int id = R.id.check;
      CheckBox check = (CheckBox)ViewBindings.findChildViewById(view, id);
      if (check != null) {
         id = R.id.icon;
         ImageView icon = (ImageView)ViewBindings.findChildViewById(view, id);
         if (icon != null) {
            id = R.id.prompt;
            TextView prompt = (TextView)ViewBindings.findChildViewById(view, id);
            if (prompt != null) {
               id = R.id.warning;
               TextView warning = (TextView)ViewBindings.findChildViewById(view, id);
               if (warning != null) {
                  // The root cast throws ClassCastException if the layout's root is not a
                  // ScrollView.
                  return new ApiConfirmBinding((ScrollView)view, check, icon, prompt, warning);
               }
            }
         }
      }

      String resourceName = view.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
   }

   public static ApiConfirmBinding inflate(LayoutInflater inflater) {
      return inflate(inflater, null, false);
   }

   public static ApiConfirmBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      // Inflating without attaching, then calling addView, lets bind receive the new root; with
      // attachToParent true a null parent fails at addView.
      View root = inflater.inflate(R.layout.api_confirm, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   @Override
   public ScrollView getRoot() {
      return this.rootView;
   }
}
