/*
 * Binds the fragment_unsafeapps layout, whose root is a RelativeLayout, to five TextViews and one
 * LinearLayout held in final fields. Both inflate overloads end in bind, which searches the root's
 * subtree for six IDs in a fixed order. The labeled block lets any failed lookup jump past the
 * return to a single throw site, so bind never returns a partial binding.
 */
package com.sellanor.sellanor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sellanor.sellanor.R;

/**
 * Holds view references only; it keeps no state beyond the views bind found.
 */
public final class FragmentUnsafeappsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView fragmentUnsafeappsActionTxt;

  @NonNull
  public final TextView fragmentUnsafeappsApplyBtn;

  @NonNull
  public final TextView fragmentUnsafeappsText;

  @NonNull
  public final TextView fragmentUnsafeappsTitle;

  /**
   * The only field that is not a TextView; it is looked up fifth and must be a LinearLayout or the
   * assignment in bind throws ClassCastException.
   */
  @NonNull
  public final LinearLayout fragmentUnsafeappsTitleBox;

  @NonNull
  public final TextView fragmentUnsafeappsTitleText;

  private FragmentUnsafeappsBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView fragmentUnsafeappsActionTxt, @NonNull TextView fragmentUnsafeappsApplyBtn,
      @NonNull TextView fragmentUnsafeappsText, @NonNull TextView fragmentUnsafeappsTitle,
      @NonNull LinearLayout fragmentUnsafeappsTitleBox,
      @NonNull TextView fragmentUnsafeappsTitleText) {
    this.rootView = rootView;
    this.fragmentUnsafeappsActionTxt = fragmentUnsafeappsActionTxt;
    this.fragmentUnsafeappsApplyBtn = fragmentUnsafeappsApplyBtn;
    this.fragmentUnsafeappsText = fragmentUnsafeappsText;
    this.fragmentUnsafeappsTitle = fragmentUnsafeappsTitle;
    this.fragmentUnsafeappsTitleBox = fragmentUnsafeappsTitleBox;
    this.fragmentUnsafeappsTitleText = fragmentUnsafeappsTitleText;
  }

  /**
   * Returns the RelativeLayout type rather than View, so callers get the concrete root without a
   * cast.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentUnsafeappsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentUnsafeappsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the inflated RelativeLayout, not the parent; that
    // root is what bind must receive.
    View root = inflater.inflate(R.layout.fragment_unsafeapps, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentUnsafeappsBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block and its ID is reported.
    int id;
    // id is written before each lookup so that, at any break, it holds the ID that just failed;
    // that also satisfies Java's definite-assignment rule for the code after the block.
    missingId: {
      id = R.id.fragment_unsafeapps_action_txt;
      TextView fragmentUnsafeappsActionTxt = ViewBindings.findChildViewById(rootView, id);
      if (fragmentUnsafeappsActionTxt == null) {
        break missingId;
      }

      id = R.id.fragment_unsafeapps_apply_btn;
      TextView fragmentUnsafeappsApplyBtn = ViewBindings.findChildViewById(rootView, id);
      if (fragmentUnsafeappsApplyBtn == null) {
        break missingId;
      }

      id = R.id.fragment_unsafeapps_text;
      TextView fragmentUnsafeappsText = ViewBindings.findChildViewById(rootView, id);
      if (fragmentUnsafeappsText == null) {
        break missingId;
      }

      id = R.id.fragment_unsafeapps_title;
      TextView fragmentUnsafeappsTitle = ViewBindings.findChildViewById(rootView, id);
      if (fragmentUnsafeappsTitle == null) {
        break missingId;
      }

      // Example: if fragment_unsafeapps_text and fragment_unsafeapps_title_box are both absent,
      // the third lookup breaks first and only fragment_unsafeapps_text is named.
      id = R.id.fragment_unsafeapps_title_box;
      LinearLayout fragmentUnsafeappsTitleBox = ViewBindings.findChildViewById(rootView, id);
      if (fragmentUnsafeappsTitleBox == null) {
        break missingId;
      }

      id = R.id.fragment_unsafeapps_title_text;
      TextView fragmentUnsafeappsTitleText = ViewBindings.findChildViewById(rootView, id);
      if (fragmentUnsafeappsTitleText == null) {
        break missingId;
      }

      return new FragmentUnsafeappsBinding((RelativeLayout) rootView, fragmentUnsafeappsActionTxt,
          fragmentUnsafeappsApplyBtn, fragmentUnsafeappsText, fragmentUnsafeappsTitle,
          fragmentUnsafeappsTitleBox, fragmentUnsafeappsTitleText);
    }
    // The message carries the full name, for example
    // "com.sellanor.sellanor:id/fragment_unsafeapps_text".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
