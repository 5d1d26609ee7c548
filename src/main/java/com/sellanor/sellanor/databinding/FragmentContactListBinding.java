/*
 * Binds the fragment_contact_list layout, rooted in a RelativeLayout, to a holder for thirteen
 * required child views: a list view, an edit text, containers and several text labels including
 * five numbered prg views. inflate builds the tree and calls bind, which resolves the children
 * strictly in the order listed in its nested checks. The holder exists only if every child is
 * found; the first miss ends the search and throws an exception naming that ID. Callers then reach
 * the views through the public final fields and getRoot.
 */
package com.sellanor.sellanor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sellanor.sellanor.R;

public final class FragmentContactListBinding implements ViewBinding {
   public final TextView contactsListTitleLbl;
   public final RelativeLayout freeTrafBottonContainer;
   public final ListView freeTrafContactList;
   public final TextView freeTrafInviteBtn;
   public final RelativeLayout freeTrafIviteContainer;
   public final LinearLayout freeTrafProgressContainer;
   public final TextView freeTrafTotalLbl;
   public final EditText freeTrafUserName;
   /**
    * Five parallel TextView fields, prg0 through prg4, each bound from its own ID in ascending
    * order.
    */
   public final TextView freeTraffPrg0;
   public final TextView freeTraffPrg1;
   public final TextView freeTraffPrg2;
   public final TextView freeTraffPrg3;
   public final TextView freeTraffPrg4;
   private final RelativeLayout rootView;

   /**
    * Fourteen parameters: the root followed by the thirteen children. Nine of them are TextView,
    * so argument order at the call in bind is the only thing keeping each label on its matching
    * field.
    */
   private FragmentContactListBinding(RelativeLayout rootView, TextView contactsListTitleLbl, RelativeLayout freeTrafBottonContainer, ListView freeTrafContactList, TextView freeTrafInviteBtn, RelativeLayout freeTrafIviteContainer, LinearLayout freeTrafProgressContainer, TextView freeTrafTotalLbl, EditText freeTrafUserName, TextView freeTraffPrg0, TextView freeTraffPrg1, TextView freeTraffPrg2, TextView freeTraffPrg3, TextView freeTraffPrg4) {
      this.rootView = rootView;
      this.contactsListTitleLbl = contactsListTitleLbl;
      this.freeTrafBottonContainer = freeTrafBottonContainer;
      this.freeTrafContactList = freeTrafContactList;
      this.freeTrafInviteBtn = freeTrafInviteBtn;
      this.freeTrafIviteContainer = freeTrafIviteContainer;
      this.freeTrafProgressContainer = freeTrafProgressContainer;
      this.freeTrafTotalLbl = freeTrafTotalLbl;
      this.freeTrafUserName = freeTrafUserName;
      this.freeTraffPrg0 = freeTraffPrg0;
      this.freeTraffPrg1 = freeTraffPrg1;
      this.freeTraffPrg2 = freeTraffPrg2;
      this.freeTraffPrg3 = freeTraffPrg3;
      this.freeTraffPrg4 = freeTraffPrg4;
   }

   public static FragmentContactListBinding bind(View view) {
      // Thirteen lookups run in sequence, each setting id first. Example: if prg0 and prg1 are
      // found but free_traff_prg2 is not, id is R.id.free_traff_prg2, prg3 and prg4 are never
      // searched, and the exception names free_traff_prg2.
      int id = R.id.contacts_list_title_lbl;
      TextView titleLbl = (TextView)ViewBindings.findChildViewById(view, id);
      if (titleLbl != null) {
         id = R.id.free_traf_botton_container;
         RelativeLayout bottonContainer = (RelativeLayout)ViewBindings.findChildViewById(view, id);
         if (bottonContainer != null) {
            id = R.id.free_traf_contact_list;
            // A ListView child; bind only locates it, so filling it is left to whoever holds this
            // binding.
            ListView contactList = (ListView)ViewBindings.findChildViewById(view, id);
            if (contactList != null) {
               id = R.id.free_traf_invite_btn;
               TextView inviteBtn = (TextView)ViewBindings.findChildViewById(view, id);
               if (inviteBtn != null) {
                  id = R.id.free_traf_ivite_container;
                  RelativeLayout iviteContainer = (RelativeLayout)ViewBindings.findChildViewById(view, id);
                  if (iviteContainer != null) {
                     id = R.id.free_traf_progress_container;
                     LinearLayout progressContainer = (LinearLayout)ViewBindings.findChildViewById(view, id);
                     if (progressContainer != null) {
                        id = R.id.free_traf_total_lbl;
                        TextView totalLbl = (TextView)ViewBindings.findChildViewById(view, id);
                        if (totalLbl != null) {
                           id = R.id.free_traf_user_name;
                           // The lone EditText in the layout; the cast fails if the view with
                           // free_traf_user_name is some other TextView subclass that is not an
                           // EditText.
                           EditText userName = (EditText)ViewBindings.findChildViewById(view, id);
                           if (userName != null) {
                              id = R.id.free_traff_prg0;
                              TextView prg0 = (TextView)ViewBindings.findChildViewById(view, id);
                              if (prg0 != null) {
                                 id = R.id.free_traff_prg1;
                                 TextView prg1 = (TextView)ViewBindings.findChildViewById(view, id);
                                 if (prg1 != null) {
                                    id = R.id.free_traff_prg2;
                                    TextView prg2 = (TextView)ViewBindings.findChildViewById(view, id);
                                    if (prg2 != null) {
                                       id = R.id.free_traff_prg3;
                                       TextView prg3 = (TextView)ViewBindings.findChildViewById(view, id);
                                       if (prg3 != null) {
                                          id = R.id.free_traff_prg4;
                                          TextView prg4 = (TextView)ViewBindings.findChildViewById(view, id);
                                          if (prg4 != null) {
                                             // Reached only after all thirteen non-null checks
                                             // pass; the root cast needs the inflated root to be a
                                             // RelativeLayout.
                                             return new FragmentContactListBinding((RelativeLayout)view, titleLbl, bottonContainer, contactList, inviteBtn, iviteContainer, progressContainer, totalLbl, userName, prg0, prg1, prg2, prg3, prg4);
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      // Single failure path for all thirteen lookups; getResourceName yields the package-qualified
      // name of the ID left in id, which makes the message identify the missing view.
      String resourceName = view.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
   }

   public static FragmentContactListBinding inflate(LayoutInflater inflater) {
      return inflate(inflater, null, false);
   }

   public static FragmentContactListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      // Inflated with attachToRoot false so the return value is this layout's root; when
      // attachToParent is true it is added to parent by addView, which needs a non-null parent.
      View root = inflater.inflate(R.layout.fragment_contact_list, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   @Override
   public RelativeLayout getRoot() {
      return this.rootView;
   }
}
