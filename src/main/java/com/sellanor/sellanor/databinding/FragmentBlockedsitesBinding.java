/*
 * Binds the fragment_blockedsites layout, whose root is a RelativeLayout, to a holder for six
 * required child views: four text views, an image view and a nested RelativeLayout. inflate
 * creates the tree and passes its root to bind. bind searches for the children one after another,
 * builds the holder only when all six exist, and otherwise throws an exception naming the first
 * missing ID.
 */
package com.sellanor.sellanor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sellanor.sellanor.R;

public final class FragmentBlockedsitesBinding implements ViewBinding {
   public final TextView fragmentBlockedsitesActionTxt;
   public final TextView fragmentBlockedsitesApplyBtn;
   public final TextView fragmentBlockedsitesText;
   /**
    * Typed as ImageView, so the view carrying fragment_blockedsites_title must be an image view or
    * the cast in bind throws.
    */
   public final ImageView fragmentBlockedsitesTitle;
   /**
    * A RelativeLayout nested inside the root; bind finds it by ID like the others.
    */
   public final RelativeLayout fragmentBlockedsitesTitleBox;
   public final TextView fragmentBlockedsitesTitleText;
   private final RelativeLayout rootView;

   /**
    * Parameters are stored one to one. Four of them share the TextView type, so a reordering at
    * the call in bind would still compile but bind views to the wrong fields.
    */
   private FragmentBlockedsitesBinding(RelativeLayout rootView, TextView fragmentBlockedsitesActionTxt, TextView fragmentBlockedsitesApplyBtn, TextView fragmentBlockedsitesText, ImageView fragmentBlockedsitesTitle, RelativeLayout fragmentBlockedsitesTitleBox, TextView fragmentBlockedsitesTitleText) {
      this.rootView = rootView;
      this.fragmentBlockedsitesActionTxt = fragmentBlockedsitesActionTxt;
      this.fragmentBlockedsitesApplyBtn = fragmentBlockedsitesApplyBtn;
      this.fragmentBlockedsitesText = fragmentBlockedsitesText;
      this.fragmentBlockedsitesTitle = fragmentBlockedsitesTitle;
      this.fragmentBlockedsitesTitleBox = fragmentBlockedsitesTitleBox;
      this.fragmentBlockedsitesTitleText = fragmentBlockedsitesTitleText;
   }

   public static FragmentBlockedsitesBinding bind(View view) {
      // id tracks the view currently sought. If action_txt, apply_btn and text are found but the
      // title image is absent, id is R.id.fragment_blockedsites_title when control drops out of
      // the nested checks.
      int id = R.id.fragment_blockedsites_action_txt;
      TextView actionTxt = (TextView)ViewBindings.findChildViewById(view, id);
      if (actionTxt != null) {
         id = R.id.fragment_blockedsites_apply_btn;
         TextView applyBtn = (TextView)ViewBindings.findChildViewById(view, id);
         if (applyBtn != null) {
            id = R.id.fragment_blockedsites_text;
            TextView text = (TextView)ViewBindings.findChildViewById(view, id);
            if (text != null) {
               id = R.id.fragment_blockedsites_title;
               ImageView title = (ImageView)ViewBindings.findChildViewById(view, id);
               if (title != null) {
                  id = R.id.fragment_blockedsites_title_box;
                  RelativeLayout titleBox = (RelativeLayout)ViewBindings.findChildViewById(view, id);
                  if (titleBox != null) {
                     id = R.id.fragment_blockedsites_title_text;
                     TextView titleText = (TextView)ViewBindings.findChildViewById(view, id);
                     if (titleText != null) {
                        // All six lookups succeeded here; the root cast requires the layout's root
                        // to be a RelativeLayout, matching getRoot's return type.
                        return new FragmentBlockedsitesBinding((RelativeLayout)view, actionTxt, applyBtn, text, title, titleBox, titleText);
                     }
                  }
               }
            }
         }
      }

      // Shared failure path for every missing view; the resource name comes from whichever ID was
      // last assigned.
      String resourceName = view.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
   }

   public static FragmentBlockedsitesBinding inflate(LayoutInflater inflater) {
      return inflate(inflater, null, false);
   }

   public static FragmentBlockedsitesBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      // Passing parent without attaching lets the inflater size the root from parent's layout
      // params; attachment happens only through addView below.
      View root = inflater.inflate(R.layout.fragment_blockedsites, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   @Override
   public RelativeLayout getRoot() {
      return this.rootView;
   }
}
