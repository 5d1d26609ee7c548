/*
 * Binds the fragment_upgrade_options layout, a LinearLayout root, to one EditText and one
 * TextView. inflate builds the tree and passes its root to bind, which requires supreq_email and
 * then upgrade_opt_connect_btn. A binding is returned only when both are found; otherwise bind
 * throws naming the first absent ID.
 */
package com.sellanor.sellanor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sellanor.sellanor.R;

public final class FragmentUpgradeOptionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Uses R.id.supreq_email, a different resource from sup_req_email in the support-request
   * binding, so the two IDs are not interchangeable.
   */
  @NonNull
  public final EditText supreqEmail;

  @NonNull
  public final TextView upgradeOptConnectBtn;

  private FragmentUpgradeOptionsBinding(@NonNull LinearLayout rootView,
      @NonNull EditText supreqEmail, @NonNull TextView upgradeOptConnectBtn) {
    this.rootView = rootView;
    this.supreqEmail = supreqEmail;
    this.upgradeOptConnectBtn = upgradeOptConnectBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentUpgradeOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentUpgradeOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag makes inflate return the LinearLayout root itself, which is what bind and its
    // cast expect.
    View root = inflater.inflate(R.layout.fragment_upgrade_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentUpgradeOptionsBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block and its ID is reported.
    int id;
    missingId: {
      id = R.id.supreq_email;
      EditText supreqEmail = ViewBindings.findChildViewById(rootView, id);
      if (supreqEmail == null) {
        break missingId;
      }

      id = R.id.upgrade_opt_connect_btn;
      TextView upgradeOptConnectBtn = ViewBindings.findChildViewById(rootView, id);
      if (upgradeOptConnectBtn == null) {
        break missingId;
      }

      // Both lookups succeeded; the cast still throws ClassCastException if the root is not a
      // LinearLayout.
      return new FragmentUpgradeOptionsBinding((LinearLayout) rootView, supreqEmail,
          upgradeOptConnectBtn);
    }
    // A missing view is reported by name, for example
    // "com.sellanor.sellanor:id/upgrade_opt_connect_btn".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
