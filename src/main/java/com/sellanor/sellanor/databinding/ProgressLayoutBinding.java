/*
 * Binds progress_layout: a FrameLayout root holding a ProgressBar and a TextView, both found by id
 * beneath it. The inflate overloads build the tree and call bind. bind succeeds only if both
 * children exist and the root is a FrameLayout; otherwise it throws, naming the first absent id.
 */
package com.sellanor.sellanor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sellanor.sellanor.R;

public final class ProgressLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ProgressBar progressBarSave;

  @NonNull
  public final TextView textView;

  private ProgressLayoutBinding(@NonNull FrameLayout rootView, @NonNull ProgressBar progressBarSave,
      @NonNull TextView textView) {
    this.rootView = rootView;
    this.progressBarSave = progressBarSave;
    this.textView = textView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProgressLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProgressLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is always false so root is the layout's own FrameLayout. Attaching is done separately
    // and needs a non-null parent.
    View root = inflater.inflate(R.layout.progress_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProgressLayoutBinding bind(@NonNull View rootView) {
    // Leaves the labeled block at the first missing view; id then names that view.
    int id;
    missingId: {
      // Looked up first, so if both views are absent the error names progressBarSave.
      id = R.id.progressBarSave;
      ProgressBar progressBarSave = ViewBindings.findChildViewById(rootView, id);
      if (progressBarSave == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      // ClassCastException if the layout root is not a FrameLayout, since both children have
      // already been found by this point.
      return new ProgressLayoutBinding((FrameLayout) rootView, progressBarSave, textView);
    }
    // Yields the full package:type/entry name, so the message reads Missing required view with ID:
    // followed by, for example, com.sellanor.sellanor:id/textView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
