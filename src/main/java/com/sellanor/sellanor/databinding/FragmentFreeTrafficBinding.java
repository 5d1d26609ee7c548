/*
 * Holds typed references to the views of the fragment_free_traffic layout so callers avoid
 * repeated id lookups. Callers get an instance through inflate, which inflates the layout and
 * hands its root to bind, or they call bind directly on a tree already inflated from that layout.
 * bind looks up each required id below the root in a fixed order. Only when all seventeen are
 * found does it build the object through the private constructor; otherwise it throws, naming the
 * first missing id. Every reference is final and points into the one tree bind received.
 */
package com.sellanor.sellanor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sellanor.sellanor.R;

public final class FragmentFreeTrafficBinding implements ViewBinding {
    /**
     * Root of the inflated tree, exposed only through getRoot; bind casts the incoming view to
     * LinearLayout to fill it, so the layout's top element must be a LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * Each public field is set once by the constructor with a view bind has already checked for
     * null, so callers can use these without null checks for the life of the binding.
     */
    @NonNull
    public final RelativeLayout freeTrafContactsContainer;

    @NonNull
    public final TextView freeTrafContactsLbl;

    @NonNull
    public final TextView freeTrafContactsVal;

    @NonNull
    public final RelativeLayout freeTrafEmailContainer;

    @NonNull
    public final RelativeLayout freeTrafFbContainer;

    @NonNull
    public final TextView freeTrafFbLbl;

    @NonNull
    public final TextView freeTrafFbVal;

    @NonNull
    public final RelativeLayout freeTrafRateContainer;

    @NonNull
    public final TextView freeTrafRateLbl;

    @NonNull
    public final TextView freeTrafRateVal;

    @NonNull
    public final TextView freeTrafTitleLbl;

    @NonNull
    public final RelativeLayout freeTrafTwitterContainer;

    @NonNull
    public final TextView freeTrafTwitterLbl;

    @NonNull
    public final TextView freeTrafTwitterVal;

    @NonNull
    public final TextView freeTraffEmailLbl;

    @NonNull
    public final TextView freeTraffEmailVal;

    /**
     * Declared as TextView, so the view under upgrade_btn must be a TextView or a subclass; any
     * other class makes the generic assignment in bind throw ClassCastException instead of the
     * missing-view error.
     */
    @NonNull
    public final TextView upgradeBtn;

    /**
     * Private so that bind is the only way to build an instance, which is what keeps every field
     * non-null; bind passes arguments in exactly this parameter order, so adding a view means
     * changing the fields, this list, the assignments and the call in bind together.
     */
    private FragmentFreeTrafficBinding(@NonNull LinearLayout rootView,
            @NonNull RelativeLayout freeTrafContactsContainer, @NonNull TextView freeTrafContactsLbl,
            @NonNull TextView freeTrafContactsVal, @NonNull RelativeLayout freeTrafEmailContainer,
            @NonNull RelativeLayout freeTrafFbContainer, @NonNull TextView freeTrafFbLbl,
            @NonNull TextView freeTrafFbVal, @NonNull RelativeLayout freeTrafRateContainer,
            @NonNull TextView freeTrafRateLbl, @NonNull TextView freeTrafRateVal,
            @NonNull TextView freeTrafTitleLbl, @NonNull RelativeLayout freeTrafTwitterContainer,
            @NonNull TextView freeTrafTwitterLbl, @NonNull TextView freeTrafTwitterVal,
            @NonNull TextView freeTraffEmailLbl, @NonNull TextView freeTraffEmailVal,
            @NonNull TextView upgradeBtn) {
        this.rootView = rootView;
        this.freeTrafContactsContainer = freeTrafContactsContainer;
        this.freeTrafContactsLbl = freeTrafContactsLbl;
        this.freeTrafContactsVal = freeTrafContactsVal;
        this.freeTrafEmailContainer = freeTrafEmailContainer;
        this.freeTrafFbContainer = freeTrafFbContainer;
        this.freeTrafFbLbl = freeTrafFbLbl;
        this.freeTrafFbVal = freeTrafFbVal;
        this.freeTrafRateContainer = freeTrafRateContainer;
        this.freeTrafRateLbl = freeTrafRateLbl;
        this.freeTrafRateVal = freeTrafRateVal;
        this.freeTrafTitleLbl = freeTrafTitleLbl;
        this.freeTrafTwitterContainer = freeTrafTwitterContainer;
        this.freeTrafTwitterLbl = freeTrafTwitterLbl;
        this.freeTrafTwitterVal = freeTrafTwitterVal;
        this.freeTraffEmailLbl = freeTraffEmailLbl;
        this.freeTraffEmailVal = freeTraffEmailVal;
        this.upgradeBtn = upgradeBtn;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        // Returns the view handed to bind, the top of the tree that all the other fields belong
        // to, whether the binding came from inflate or from bind.
        return rootView;
    }

    @NonNull
    public static FragmentFreeTrafficBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and no attachment; with a null parent, LayoutInflater creates no
        // LayoutParams for the root, so its layout_* attributes take effect only once it is added
        // somewhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentFreeTrafficBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is always false here because, with true, LayoutInflater returns the parent
        // rather than the inflated root, and bind needs the root. The parent is still passed so
        // the inflater can create LayoutParams for the root from the parent's type.
        View root = inflater.inflate(R.layout.fragment_free_traffic, parent, false);
        // Attaching is done by hand after inflation; when attachToParent is true, parent must be
        // non-null because addView is called on it directly.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after the optional addView, so if a required id is missing, the exception
        // comes after the root has already joined the parent.
        return bind(root);
    }

    @NonNull
    public static FragmentFreeTrafficBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // The labeled block lets any failed lookup jump straight to the error path with break,
        // leaving id holding the resource that was not found; the return inside the block is
        // reached only when all lookups succeed, so the code after the block runs only on failure.
        missingId: {
            // id is assigned before each lookup so that, on failure, it names exactly that view.
            // Example: if free_traf_fb_lbl is absent, the first five lookups succeed, id is left
            // at R.id.free_traf_fb_lbl, and the remaining eleven lookups never run.
            id = R.id.free_traf_contacts_container;
            // findChildViewById returns null when no view under rootView carries the id; its
            // result is generic, so it is cast to the declared local type on assignment.
            RelativeLayout freeTrafContactsContainer = ViewBindings.findChildViewById(rootView, id);
            if (freeTrafContactsContainer == null) {
                break missingId;
            }

            id = R.id.free_traf_contacts_lbl;
            TextView freeTrafContactsLbl = ViewBindings.findChildViewById(rootView, id);
            if (freeTrafContactsLbl == null) {
                break missingId;
            }

            id = R.id.free_traf_contacts_val;
            TextView freeTrafContactsVal = ViewBindings.findChildViewById(rootView, id);
            if (freeTrafContactsVal == null) {
                break missingId;
            }

            id = R.id.free_traf_email_container;
            RelativeLayout freeTrafEmailContainer = ViewBindings.findChildViewById(rootView, id);
            if (freeTrafEmailContainer == null) {
                break missingId;
            }

            id = R.id.free_traf_fb_container;
            RelativeLayout freeTrafFbContainer = ViewBindings.findChildViewById(rootView, id);
            if (freeTrafFbContainer == null) {
                break missingId;
            }

            id = R.id.free_traf_fb_lbl;
            TextView freeTrafFbLbl = ViewBindings.findChildViewById(rootView, id);
            if (freeTrafFbLbl == null) {
                break missingId;
            }

            id = R.id.free_traf_fb_val;
            TextView freeTrafFbVal = ViewBindings.findChildViewById(rootView, id);
            if (freeTrafFbVal == null) {
                break missingId;
            }

            id = R.id.free_traf_rate_container;
            RelativeLayout freeTrafRateContainer = ViewBindings.findChildViewById(rootView, id);
            if (freeTrafRateContainer == null) {
                break missingId;
            }

            id = R.id.free_traf_rate_lbl;
            TextView freeTrafRateLbl = ViewBindings.findChildViewById(rootView, id);
            if (freeTrafRateLbl == null) {
                break missingId;
            }

            id = R.id.free_traf_rate_val;
            TextView freeTrafRateVal = ViewBindings.findChildViewById(rootView, id);
            if (freeTrafRateVal == null) {
                break missingId;
            }

            id = R.id.free_traf_title_lbl;
            TextView freeTrafTitleLbl = ViewBindings.findChildViewById(rootView, id);
            if (freeTrafTitleLbl == null) {
                break missingId;
            }

            id = R.id.free_traf_twitter_container;
            RelativeLayout freeTrafTwitterContainer = ViewBindings.findChildViewById(rootView, id);
            if (freeTrafTwitterContainer == null) {
                break missingId;
            }

            id = R.id.free_traf_twitter_lbl;
            TextView freeTrafTwitterLbl = ViewBindings.findChildViewById(rootView, id);
            if (freeTrafTwitterLbl == null) {
                break missingId;
            }

            id = R.id.free_traf_twitter_val;
            TextView freeTrafTwitterVal = ViewBindings.findChildViewById(rootView, id);
            if (freeTrafTwitterVal == null) {
                break missingId;
            }

            id = R.id.free_traff_email_lbl;
            TextView freeTraffEmailLbl = ViewBindings.findChildViewById(rootView, id);
            if (freeTraffEmailLbl == null) {
                break missingId;
            }

            id = R.id.free_traff_email_val;
            TextView freeTraffEmailVal = ViewBindings.findChildViewById(rootView, id);
            if (freeTraffEmailVal == null) {
                break missingId;
            }

            id = R.id.upgrade_btn;
            TextView upgradeBtn = ViewBindings.findChildViewById(rootView, id);
            if (upgradeBtn == null) {
                break missingId;
            }

            // The cast requires the layout's root to be a LinearLayout; it runs only after every
            // child has been found, so a wrong root type shows up as a ClassCastException here.
            return new FragmentFreeTrafficBinding((LinearLayout) rootView, freeTrafContactsContainer,
                    freeTrafContactsLbl, freeTrafContactsVal, freeTrafEmailContainer, freeTrafFbContainer,
                    freeTrafFbLbl, freeTrafFbVal, freeTrafRateContainer, freeTrafRateLbl, freeTrafRateVal,
                    freeTrafTitleLbl, freeTrafTwitterContainer, freeTrafTwitterLbl, freeTrafTwitterVal,
                    freeTraffEmailLbl, freeTraffEmailVal, upgradeBtn);
        }
        // getResourceName returns the full name in package:type/entry form, for example
        // <package>:id/free_traf_fb_lbl, so the message points at the layout id rather than a bare
        // integer.
        String missingId = rootView.getResources().getResourceName(id);
        // This exception means the tree passed in does not contain every id this class requires,
        // for instance when bind is called on a root inflated from a different layout.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
