/*
 * Binds the servers-list layout, a LinearLayout root with one ListView and one TextView, to typed
 * fields. The inflate overloads create the tree and pass its root to bind, which checks
 * servers_list first and serverslist_title second. If either is absent, bind throws naming the
 * first missing ID; otherwise it returns a binding whose fields are never null.
 */
package com.sellanor.sellanor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sellanor.sellanor.R;

public final class FragmentServerslistBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView serversList;

  @NonNull
  public final TextView serverslistTitle;

  private FragmentServerslistBinding(@NonNull LinearLayout rootView, @NonNull ListView serversList,
      @NonNull TextView serverslistTitle) {
    this.rootView = rootView;
    this.serversList = serversList;
    this.serverslistTitle = serverslistTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentServerslistBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentServerslistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value the inflated root, which bind needs; a parent, if
    // given, only shapes its layout params.
    View root = inflater.inflate(R.layout.fragment_serverslist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentServerslistBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block and its ID is reported.
    int id;
    missingId: {
      id = R.id.servers_list;
      // The result is cast to ListView on assignment, so a view with this ID of another type
      // throws ClassCastException instead of breaking.
      ListView serversList = ViewBindings.findChildViewById(rootView, id);
      if (serversList == null) {
        break missingId;
      }

      id = R.id.serverslist_title;
      TextView serverslistTitle = ViewBindings.findChildViewById(rootView, id);
      if (serverslistTitle == null) {
        break missingId;
      }

      // Any root type other than LinearLayout throws ClassCastException here.
      return new FragmentServerslistBinding((LinearLayout) rootView, serversList,
          serverslistTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
