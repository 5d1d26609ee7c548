/*
 * Binds rate_dialog_view: a LinearLayout root whose two buttons, title TextView and RatingBar are
 * found by id beneath it. LinearLayout2 is not searched for. bind takes it to be the root itself,
 * so LinearLayout2 and the private rootView are the same object. Inflating goes through bind as
 * well, so a tree missing any of the four ids never yields a binding.
 */
package com.sellanor.sellanor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sellanor.sellanor.R;

public final class RateDialogViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout LinearLayout2;

  @NonNull
  public final AppCompatButton ratedlgCancelBtn;

  @NonNull
  public final AppCompatButton ratedlgRateBtn;

  @NonNull
  public final TextView ratedlgTitleTw;

  @NonNull
  public final RatingBar ratingBar;

  private RateDialogViewBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout LinearLayout2, @NonNull AppCompatButton ratedlgCancelBtn,
      @NonNull AppCompatButton ratedlgRateBtn, @NonNull TextView ratedlgTitleTw,
      @NonNull RatingBar ratingBar) {
    this.rootView = rootView;
    this.LinearLayout2 = LinearLayout2;
    this.ratedlgCancelBtn = ratedlgCancelBtn;
    this.ratedlgRateBtn = ratedlgRateBtn;
    this.ratedlgTitleTw = ratedlgTitleTw;
    this.ratingBar = ratingBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RateDialogViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RateDialogViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is passed as false so inflate returns the LinearLayout root, which bind needs both as
    // rootView and as LinearLayout2.
    View root = inflater.inflate(R.layout.rate_dialog_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RateDialogViewBinding bind(@NonNull View rootView) {
    // Leaves the labeled block at the first missing view; id then names that view.
    int id;
    missingId: {
      // Cast before any lookup, so a root of another class throws ClassCastException before any
      // missing-view check. findChildViewById could not return the root anyway, since it searches
      // only below rootView.
      LinearLayout LinearLayout2 = (LinearLayout) rootView;

      // Looked up first. If both buttons and the title are absent, the error names
      // ratedlg_cancelBtn.
      id = R.id.ratedlg_cancelBtn;
      AppCompatButton ratedlgCancelBtn = ViewBindings.findChildViewById(rootView, id);
      if (ratedlgCancelBtn == null) {
        break missingId;
      }

      id = R.id.ratedlg_rateBtn;
      AppCompatButton ratedlgRateBtn = ViewBindings.findChildViewById(rootView, id);
      if (ratedlgRateBtn == null) {
        break missingId;
      }

      id = R.id.ratedlg_title_tw;
      TextView ratedlgTitleTw = ViewBindings.findChildViewById(rootView, id);
      if (ratedlgTitleTw == null) {
        break missingId;
      }

      id = R.id.rating_bar;
      // The assignment casts to RatingBar, so an element of another class under rating_bar fails
      // with ClassCastException rather than the missing-view error.
      RatingBar ratingBar = ViewBindings.findChildViewById(rootView, id);
      if (ratingBar == null) {
        break missingId;
      }

      // The root is passed twice, once as the private root and once as LinearLayout2. Changing one
      // field's view therefore changes what the other refers to.
      return new RateDialogViewBinding((LinearLayout) rootView, LinearLayout2, ratedlgCancelBtn,
          ratedlgRateBtn, ratedlgTitleTw, ratingBar);
    }
    // Yields the full package:type/entry name of the first absent id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
