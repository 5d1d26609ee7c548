/*
 * Binds the fragment_unsafewifi layout, a RelativeLayout root, to four TextViews, one ImageView
 * and one LinearLayout. inflate creates the tree and delegates to bind, which looks up six IDs in
 * order and stops at the first one that is absent. One of the six,
 * R.id.fragment_unsafeapps_title_text, is also looked up by FragmentUnsafeappsBinding, so renaming
 * that ID affects both classes. bind returns a binding only when all six views are present.
 */
package com.sellanor.sellanor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sellanor.sellanor.R;

public final class FragmentUnsafewifiBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Found through the same R.id constant as in FragmentUnsafeappsBinding, so this layout must
   * still declare that ID.
   */
  @NonNull
  public final TextView fragmentUnsafeappsTitleText;

  @NonNull
  public final TextView fragmentUnsafewifiActionTxt;

  @NonNull
  public final TextView fragmentUnsafewifiApplyBtn;

  @NonNull
  public final TextView fragmentUnsafewifiText;

  /**
   * Typed ImageView, unlike the title fields of the other bindings here; a view of another type
   * with this ID throws ClassCastException at the assignment in bind.
   */
  @NonNull
  public final ImageView fragmentUnsafewifiTitle;

  @NonNull
  public final LinearLayout fragmentUnsafewifiTitleBox;

  private FragmentUnsafewifiBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView fragmentUnsafeappsTitleText,
      @NonNull TextView fragmentUnsafewifiActionTxt, @NonNull TextView fragmentUnsafewifiApplyBtn,
      @NonNull TextView fragmentUnsafewifiText, @NonNull ImageView fragmentUnsafewifiTitle,
      @NonNull LinearLayout fragmentUnsafewifiTitleBox) {
    this.rootView = rootView;
    this.fragmentUnsafeappsTitleText = fragmentUnsafeappsTitleText;
    this.fragmentUnsafewifiActionTxt = fragmentUnsafewifiActionTxt;
    this.fragmentUnsafewifiApplyBtn = fragmentUnsafewifiApplyBtn;
    this.fragmentUnsafewifiText = fragmentUnsafewifiText;
    this.fragmentUnsafewifiTitle = fragmentUnsafewifiTitle;
    this.fragmentUnsafewifiTitleBox = fragmentUnsafewifiTitleBox;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentUnsafewifiBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): the root is created without a parent and never
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentUnsafewifiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_unsafewifi, parent, false);
    // parent must be non-null when attachToParent is true; attaching after inflating keeps the
    // inflated root as the value passed to bind.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentUnsafewifiBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block and its ID is reported.
    int id;
    // The first lookup uses the unsafe-apps ID, so a layout that lacks it is reported with that
    // name before any unsafewifi ID is checked.
    missingId: {
      id = R.id.fragment_unsafeapps_title_text;
      TextView fragmentUnsafeappsTitleText = ViewBindings.findChildViewById(rootView, id);
      if (fragmentUnsafeappsTitleText == null) {
        break missingId;
      }

      id = R.id.fragment_unsafewifi_action_txt;
      TextView fragmentUnsafewifiActionTxt = ViewBindings.findChildViewById(rootView, id);
      if (fragmentUnsafewifiActionTxt == null) {
        break missingId;
      }

      id = R.id.fragment_unsafewifi_apply_btn;
      TextView fragmentUnsafewifiApplyBtn = ViewBindings.findChildViewById(rootView, id);
      if (fragmentUnsafewifiApplyBtn == null) {
        break missingId;
      }

      id = R.id.fragment_unsafewifi_text;
      TextView fragmentUnsafewifiText = ViewBindings.findChildViewById(rootView, id);
      if (fragmentUnsafewifiText == null) {
        break missingId;
      }

      id = R.id.fragment_unsafewifi_title;
      ImageView fragmentUnsafewifiTitle = ViewBindings.findChildViewById(rootView, id);
      if (fragmentUnsafewifiTitle == null) {
        break missingId;
      }

      id = R.id.fragment_unsafewifi_title_box;
      LinearLayout fragmentUnsafewifiTitleBox = ViewBindings.findChildViewById(rootView, id);
      if (fragmentUnsafewifiTitleBox == null) {
        break missingId;
      }

      // rootView must be a RelativeLayout here; a LinearLayout root with all six children would
      // still throw ClassCastException.
      return new FragmentUnsafewifiBinding((RelativeLayout) rootView, fragmentUnsafeappsTitleText,
          fragmentUnsafewifiActionTxt, fragmentUnsafewifiApplyBtn, fragmentUnsafewifiText,
          fragmentUnsafewifiTitle, fragmentUnsafewifiTitleBox);
    }
    // The message reads like "com.sellanor.sellanor:id/fragment_unsafewifi_title", naming the
    // first missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
