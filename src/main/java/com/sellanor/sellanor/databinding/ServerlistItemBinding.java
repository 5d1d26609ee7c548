/*
 * Binds serverlist_item, whose whole layout is a single TextView. The root and spinnerTarget are
 * the same view, so bind performs no id lookup and cannot report a missing child.
 */
package com.sellanor.sellanor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.sellanor.sellanor.R;

public final class ServerlistItemBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView spinnerTarget;

  private ServerlistItemBinding(@NonNull TextView rootView, @NonNull TextView spinnerTarget) {
    this.rootView = rootView;
    this.spinnerTarget = spinnerTarget;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ServerlistItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ServerlistItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.serverlist_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ServerlistItemBinding bind(@NonNull View rootView) {
    // Explicit check, because no lookup follows that would fail on null. A null root throws
    // NullPointerException with message rootView before the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Fails with ClassCastException if the layout root is not a TextView.
    TextView spinnerTarget = (TextView) rootView;

    // The same object is passed twice, so getRoot() and spinnerTarget always return one view.
    return new ServerlistItemBinding((TextView) rootView, spinnerTarget);
  }
}
