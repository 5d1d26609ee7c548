/*
 * Wraps the notify_dialog_content layout, a RelativeLayout root holding one required ImageView.
 * inflate builds the tree and passes its root to bind. bind looks the image up by id and only then
 * calls the private constructor, so notifyDlgPromo is never null in a constructed binding.
 */
package com.sellanor.sellanor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sellanor.sellanor.R;

public final class NotifyDialogContentBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView notifyDlgPromo;

  private NotifyDialogContentBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView notifyDlgPromo) {
    this.rootView = rootView;
    this.notifyDlgPromo = notifyDlgPromo;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotifyDialogContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotifyDialogContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching; when attachToParent is true the view is added through addView,
    // so parent must then be non-null.
    View root = inflater.inflate(R.layout.notify_dialog_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotifyDialogContentBinding bind(@NonNull View rootView) {
    // On a missing view, breaks out with its id left in "id".
    int id;
    missingId: {
      id = R.id.notify_dlg_promo;
      // Returns null if no view with this id is found beneath rootView, which sends control to the
      // exception below.
      ImageView notifyDlgPromo = ViewBindings.findChildViewById(rootView, id);
      if (notifyDlgPromo == null) {
        break missingId;
      }

      // The RelativeLayout cast throws ClassCastException if the layout root is of another type.
      return new NotifyDialogContentBinding((RelativeLayout) rootView, notifyDlgPromo);
    }
    // Reached only through the break; getResourceName gives the id's package:type/entry name so
    // the message identifies the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
