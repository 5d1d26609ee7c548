/*
 * Binds the profile layout, a LinearLayout root with twelve TextView children, to typed final
 * fields. Either inflate overload builds the view tree and hands its root to bind, which looks up
 * every required child by ID in a fixed order. bind returns a binding only when all twelve views
 * are found; otherwise it throws with the resource name of the first one that is absent.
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

/**
 * Instances come only from bind, since the constructor is private, so every field holds a non-null
 * view from one tree.
 */
public final class FragmentProfileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView connectMoreDevsBtn;

  @NonNull
  public final TextView freeMbBtn;

  @NonNull
  public final TextView frofileTitle;

  @NonNull
  public final TextView profileVpnAccessLbl;

  @NonNull
  public final TextView profileVpnAccessVal;

  @NonNull
  public final TextView profileVpnDataLbl;

  @NonNull
  public final TextView profileVpnDataVal;

  @NonNull
  public final TextView profileVpnPlanLbl;

  @NonNull
  public final TextView profileVpnPlanVal;

  @NonNull
  public final TextView supportReqBtn;

  @NonNull
  public final TextView upgradeBtn;

  @NonNull
  public final TextView upgradeOptionsBtn;

  /**
   * Stores the views without checking them; bind is the only caller and passes only lookups that
   * were non-null.
   */
  private FragmentProfileBinding(@NonNull LinearLayout rootView,
      @NonNull TextView connectMoreDevsBtn, @NonNull TextView freeMbBtn,
      @NonNull TextView frofileTitle, @NonNull TextView profileVpnAccessLbl,
      @NonNull TextView profileVpnAccessVal, @NonNull TextView profileVpnDataLbl,
      @NonNull TextView profileVpnDataVal, @NonNull TextView profileVpnPlanLbl,
      @NonNull TextView profileVpnPlanVal, @NonNull TextView supportReqBtn,
      @NonNull TextView upgradeBtn, @NonNull TextView upgradeOptionsBtn) {
    this.rootView = rootView;
    this.connectMoreDevsBtn = connectMoreDevsBtn;
    this.freeMbBtn = freeMbBtn;
    this.frofileTitle = frofileTitle;
    this.profileVpnAccessLbl = profileVpnAccessLbl;
    this.profileVpnAccessVal = profileVpnAccessVal;
    this.profileVpnDataLbl = profileVpnDataLbl;
    this.profileVpnDataVal = profileVpnDataVal;
    this.profileVpnPlanLbl = profileVpnPlanLbl;
    this.profileVpnPlanVal = profileVpnPlanVal;
    this.supportReqBtn = supportReqBtn;
    this.upgradeBtn = upgradeBtn;
    this.upgradeOptionsBtn = upgradeOptionsBtn;
  }

  /**
   * Returns the LinearLayout type rather than View, so callers get the concrete root without a
   * cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with a null parent and no attaching, so the root is left
   * without a parent.
   */
  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the inflated root itself rather than the parent;
    // attaching is done separately below, and bind receives the same root either way.
    View root = inflater.inflate(R.layout.fragment_profile, parent, false);
    // When attachToParent is true, parent must be non-null or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a LinearLayout or the cast in the return throws ClassCastException, and each
   * ID must resolve to a view of the field's type or the assignment throws ClassCastException.
   */
  @NonNull
  public static FragmentProfileBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block and its ID is reported.
    int id;
    // Every path out of this block either returns or breaks with id holding the ID that failed;
    // writing id before each lookup keeps that true and satisfies Java's definite-assignment rule
    // after the block.
    missingId: {
      id = R.id.connect_more_devs_btn;
      // findChildViewById searches the views beneath rootView; a null result means the ID is
      // absent there.
      TextView connectMoreDevsBtn = ViewBindings.findChildViewById(rootView, id);
      if (connectMoreDevsBtn == null) {
        break missingId;
      }

      id = R.id.free_mb_btn;
      TextView freeMbBtn = ViewBindings.findChildViewById(rootView, id);
      if (freeMbBtn == null) {
        break missingId;
      }

      // Checks run in this order, so if both free_mb_btn and frofile_title are missing, only
      // free_mb_btn is named in the exception.
      id = R.id.frofile_title;
      TextView frofileTitle = ViewBindings.findChildViewById(rootView, id);
      if (frofileTitle == null) {
        break missingId;
      }

      id = R.id.profile_vpn_access_lbl;
      TextView profileVpnAccessLbl = ViewBindings.findChildViewById(rootView, id);
      if (profileVpnAccessLbl == null) {
        break missingId;
      }

      id = R.id.profile_vpn_access_val;
      TextView profileVpnAccessVal = ViewBindings.findChildViewById(rootView, id);
      if (profileVpnAccessVal == null) {
        break missingId;
      }

      id = R.id.profile_vpn_data_lbl;
      TextView profileVpnDataLbl = ViewBindings.findChildViewById(rootView, id);
      if (profileVpnDataLbl == null) {
        break missingId;
      }

      id = R.id.profile_vpn_data_val;
      TextView profileVpnDataVal = ViewBindings.findChildViewById(rootView, id);
      if (profileVpnDataVal == null) {
        break missingId;
      }

      id = R.id.profile_vpn_plan_lbl;
      TextView profileVpnPlanLbl = ViewBindings.findChildViewById(rootView, id);
      if (profileVpnPlanLbl == null) {
        break missingId;
      }

      id = R.id.profile_vpn_plan_val;
      TextView profileVpnPlanVal = ViewBindings.findChildViewById(rootView, id);
      if (profileVpnPlanVal == null) {
        break missingId;
      }

      id = R.id.support_req_btn;
      TextView supportReqBtn = ViewBindings.findChildViewById(rootView, id);
      if (supportReqBtn == null) {
        break missingId;
      }

      id = R.id.upgrade_btn;
      TextView upgradeBtn = ViewBindings.findChildViewById(rootView, id);
      if (upgradeBtn == null) {
        break missingId;
      }

      id = R.id.upgrade_options_btn;
      TextView upgradeOptionsBtn = ViewBindings.findChildViewById(rootView, id);
      if (upgradeOptionsBtn == null) {
        break missingId;
      }

      return new FragmentProfileBinding((LinearLayout) rootView, connectMoreDevsBtn, freeMbBtn,
          frofileTitle, profileVpnAccessLbl, profileVpnAccessVal, profileVpnDataLbl,
          profileVpnDataVal, profileVpnPlanLbl, profileVpnPlanVal, supportReqBtn, upgradeBtn,
          upgradeOptionsBtn);
    }
    // The full resource name is reported instead of the bare integer, for example
    // "com.sellanor.sellanor:id/free_mb_btn".
    String missingId = rootView.getResources().getResourceName(id);
    // The message names only the first missing view, never all of them, so fixing one ID can
    // expose the next.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
