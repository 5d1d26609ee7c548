/*
 * Binds the item_contact_list layout, rooted at a LinearLayout, to a required ImageView and a
 * required TextView. Both inflate overloads pass the root to bind, and bind either returns a
 * binding whose fields are fixed for its lifetime or throws, naming the first required id it could
 * not find.
 */
package com.sellanor.sellanor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sellanor.sellanor.R;

public final class ItemContactListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView freeTrafCheckImg;

  @NonNull
  public final TextView freeTrafContactItem;

  /**
   * Private, so instances only come from bind, which has already found both views.
   */
  private ItemContactListBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView freeTrafCheckImg, @NonNull TextView freeTrafContactItem) {
    this.rootView = rootView;
    this.freeTrafCheckImg = freeTrafCheckImg;
    this.freeTrafContactItem = freeTrafContactItem;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemContactListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemContactListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that the layout's root, not the parent, is the view handed to
    // bind; attaching is done afterwards only when attachToParent is true, which needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.item_contact_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemContactListBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // The image is looked up first, so when both ids are missing the error names
      // free_traf_check_img.
      id = R.id.free_traf_check_img;
      ImageView freeTrafCheckImg = ViewBindings.findChildViewById(rootView, id);
      if (freeTrafCheckImg == null) {
        break missingId;
      }

      // A view carrying this id that is not a TextView fails with a cast exception rather than a
      // null.
      id = R.id.free_traf_contact_item;
      TextView freeTrafContactItem = ViewBindings.findChildViewById(rootView, id);
      if (freeTrafContactItem == null) {
        break missingId;
      }

      // The root passed to bind must be a LinearLayout, or the cast here throws.
      return new ItemContactListBinding((LinearLayout) rootView, freeTrafCheckImg,
          freeTrafContactItem);
    }
    // id still holds the value from the failed lookup, which getResourceName turns into a readable
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
