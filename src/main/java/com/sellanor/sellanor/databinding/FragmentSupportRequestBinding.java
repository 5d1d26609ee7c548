/*
 * Binds the support-request layout, a LinearLayout root with two EditTexts and two TextViews, to
 * typed final fields. inflate builds the tree from R.layout.fragment_support_request and delegates
 * to bind, which looks up the four children in field order. bind either returns a binding holding
 * all four views or throws with the name of the first ID it could not find.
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

public final class FragmentSupportRequestBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText supReqEmail;

  @NonNull
  public final EditText supReqMsg;

  @NonNull
  public final TextView supReqSendBtn;

  @NonNull
  public final TextView supReqTitle;

  /**
   * Private, so every instance comes from bind with all four lookups non-null.
   */
  private FragmentSupportRequestBinding(@NonNull LinearLayout rootView,
      @NonNull EditText supReqEmail, @NonNull EditText supReqMsg, @NonNull TextView supReqSendBtn,
      @NonNull TextView supReqTitle) {
    this.rootView = rootView;
    this.supReqEmail = supReqEmail;
    this.supReqMsg = supReqMsg;
    this.supReqSendBtn = supReqSendBtn;
    this.supReqTitle = supReqTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Equivalent to inflate(inflater, null, false): the root is created without a parent and never
   * attached.
   */
  @NonNull
  public static FragmentSupportRequestBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSupportRequestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_support_request, parent, false);
    // A true flag with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSupportRequestBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block and its ID is reported.
    int id;
    missingId: {
      id = R.id.sup_req_email;
      EditText supReqEmail = ViewBindings.findChildViewById(rootView, id);
      if (supReqEmail == null) {
        break missingId;
      }

      id = R.id.sup_req_msg;
      EditText supReqMsg = ViewBindings.findChildViewById(rootView, id);
      if (supReqMsg == null) {
        break missingId;
      }

      // Reaching this point means both EditTexts were found; a missing send view is reported here
      // even if the title is also missing.
      id = R.id.sup_req_send_btn;
      TextView supReqSendBtn = ViewBindings.findChildViewById(rootView, id);
      if (supReqSendBtn == null) {
        break missingId;
      }

      id = R.id.sup_req_title;
      TextView supReqTitle = ViewBindings.findChildViewById(rootView, id);
      if (supReqTitle == null) {
        break missingId;
      }

      return new FragmentSupportRequestBinding((LinearLayout) rootView, supReqEmail, supReqMsg,
          supReqSendBtn, supReqTitle);
    }
    // This yields a name such as "com.sellanor.sellanor:id/sup_req_msg" rather than a raw
    // integer ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
