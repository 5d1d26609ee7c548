/*
 * Binds the item_countislist layout, rooted at a RelativeLayout, to three required children: two
 * ImageViews with a TextView between them. Both inflate overloads pass the root to bind, which
 * looks up the ids in order and either builds a binding whose fields are fixed for its lifetime or
 * throws, naming the first one that is missing.
 */
package com.sellanor.sellanor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sellanor.sellanor.R;

public final class ItemCountislistBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView countryFlagImg;

  @NonNull
  public final TextView countryName;

  @NonNull
  public final ImageView countrySelectedImg;

  /**
   * Private, so bind is the only way to get an instance, and by then all three views have been
   * found.
   */
  private ItemCountislistBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView countryFlagImg, @NonNull TextView countryName,
      @NonNull ImageView countrySelectedImg) {
    this.rootView = rootView;
    this.countryFlagImg = countryFlagImg;
    this.countryName = countryName;
    this.countrySelectedImg = countrySelectedImg;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCountislistBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the XML layout params of the root are not applied to any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCountislistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so that bind receives the layout's own root instead of the parent;
    // attaching happens afterwards only when asked for, which requires a non-null parent.
    View root = inflater.inflate(R.layout.item_countislist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCountislistBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // The lookup order, flag image, then name, then selected image, decides which id the error
      // reports when several are missing.
      id = R.id.country_flag_img;
      ImageView countryFlagImg = ViewBindings.findChildViewById(rootView, id);
      if (countryFlagImg == null) {
        break missingId;
      }

      id = R.id.country_name;
      TextView countryName = ViewBindings.findChildViewById(rootView, id);
      if (countryName == null) {
        break missingId;
      }

      // This second image is a separate view from countryFlagImg, so the two can hold different
      // drawables or visibility.
      id = R.id.country_selected_img;
      ImageView countrySelectedImg = ViewBindings.findChildViewById(rootView, id);
      if (countrySelectedImg == null) {
        break missingId;
      }

      // The cast requires the root given to bind to be this layout's RelativeLayout.
      return new ItemCountislistBinding((RelativeLayout) rootView, countryFlagImg, countryName,
          countrySelectedImg);
    }
    // Only reached after a break; the message carries the full resource name of the id that was
    // not found, so the missing view can be identified from the exception alone.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
