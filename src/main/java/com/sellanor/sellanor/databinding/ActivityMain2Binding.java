/*
 * Binds the activity_main2 layout to a typed holder for its main_container FrameLayout. inflate
 * builds the view tree and passes its root to bind, which either returns the holder or throws when
 * the child is absent.
 */
package com.sellanor.sellanor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sellanor.sellanor.R;

public final class ActivityMain2Binding implements ViewBinding {
   public final FrameLayout mainContainer;
   private final LinearLayout rootView;

   private ActivityMain2Binding(LinearLayout rootView, FrameLayout mainContainer) {
      this.rootView = rootView;
      this.mainContainer = mainContainer;
   }

   public static ActivityMain2Binding bind(View view) {
      // findChildViewById returns null when no view under the root carries this ID, and that null
      // is turned into the exception below.
      FrameLayout mainContainer = (FrameLayout)ViewBindings.findChildViewById(view, R.id.main_container);
      if (mainContainer == null) {
         String resourceName = view.getResources().getResourceName(R.id.main_container);
         throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
      } else {
         return new ActivityMain2Binding((LinearLayout)view, mainContainer);
      }
   }

   public static ActivityMain2Binding inflate(LayoutInflater inflater) {
      return inflate(inflater, null, false);
   }

   public static ActivityMain2Binding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      // attachToRoot is false so the inflated root, not parent, reaches bind; parent must be
      // non-null whenever attachToParent is true.
      View root = inflater.inflate(R.layout.activity_main2, parent, false);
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
