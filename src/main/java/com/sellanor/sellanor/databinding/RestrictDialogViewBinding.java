/*
 * Binds restrict_dialog_view: a LinearLayout root with title, message and positive-button views,
 * all typed as TextView and found by id beneath it. As in the other dialog binding, LinearLayout2
 * is the root itself rather than a searched child. bind either returns a binding with every field
 * non-null or throws, naming the first id it could not find.
 */
package com.sellanor.sellanor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sellanor.sellanor.R;

public final class RestrictDialogViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout LinearLayout2;

  @NonNull
  public final TextView restrictDlgMessage;

  @NonNull
  public final TextView restrictDlgPosButton;

  @NonNull
  public final TextView restrictDlgTitle;

  private RestrictDialogViewBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout LinearLayout2, @NonNull TextView restrictDlgMessage,
      @NonNull TextView restrictDlgPosButton, @NonNull TextView restrictDlgTitle) {
    this.rootView = rootView;
    this.LinearLayout2 = LinearLayout2;
    this.restrictDlgMessage = restrictDlgMessage;
    this.restrictDlgPosButton = restrictDlgPosButton;
    this.restrictDlgTitle = restrictDlgTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RestrictDialogViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RestrictDialogViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is always false so bind receives the layout's own LinearLayout root. Attaching when
    // requested needs a non-null parent.
    View root = inflater.inflate(R.layout.restrict_dialog_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RestrictDialogViewBinding bind(@NonNull View rootView) {
    // Leaves the labeled block at the first missing view; id then names that view.
    int id;
    missingId: {
      // Casting the root first makes a non-LinearLayout root fail with ClassCastException before
      // any lookup runs.
      LinearLayout LinearLayout2 = (LinearLayout) rootView;

      // Lookups run message, then button, then title. If all three are absent, the error names
      // restrict_dlg_message.
      id = R.id.restrict_dlg_message;
      TextView restrictDlgMessage = ViewBindings.findChildViewById(rootView, id);
      if (restrictDlgMessage == null) {
        break missingId;
      }

      id = R.id.restrict_dlg_pos_button;
      // Declared as TextView, so any TextView subclass fits here, including Button, which extends
      // TextView.
      TextView restrictDlgPosButton = ViewBindings.findChildViewById(rootView, id);
      if (restrictDlgPosButton == null) {
        break missingId;
      }

      id = R.id.restrict_dlg_title;
      TextView restrictDlgTitle = ViewBindings.findChildViewById(rootView, id);
      if (restrictDlgTitle == null) {
        break missingId;
      }

      // rootView and LinearLayout2 are the same object, passed under both names.
      return new RestrictDialogViewBinding((LinearLayout) rootView, LinearLayout2,
          restrictDlgMessage, restrictDlgPosButton, restrictDlgTitle);
    }
    // Produces the package:type/entry name of the first id that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
