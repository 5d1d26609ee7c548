/*
 * Binds the fragment_new_device layout: a RelativeLayout root and eight child views, including a
 * TableLayout and two TableRows. inflate inflates the layout, optionally adds it to a parent, then
 * calls bind. bind finds each child id in turn and either builds the binding through the private
 * constructor or throws, naming the first id it could not find. The object keeps only final
 * references into that tree.
 */
package com.sellanor.sellanor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sellanor.sellanor.R;

public final class FragmentNewDeviceBinding implements ViewBinding {
    /**
     * Set from the cast in bind, so the layout's top element must be a RelativeLayout.
     */
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final LinearLayout centerConteiner;

    @NonNull
    public final TableLayout codeResponse;

    @NonNull
    public final TextView newDevCodeVal;

    @NonNull
    public final TextView newDevGetCodeBtn;

    @NonNull
    public final TextView newDevNote;

    @NonNull
    public final TextView newDevValidityVal;

    /**
     * tableRow1 and tableRow2 are bound under their layout ids as written; both are typed
     * TableRow, so the views under those ids must be a TableRow or a subclass.
     */
    @NonNull
    public final TableRow tableRow1;

    @NonNull
    public final TableRow tableRow2;

    /**
     * Only bind calls this, after checking every argument for null, with the arguments in this
     * exact order; adding a view means changing fields, parameters, assignments and that call
     * together.
     */
    private FragmentNewDeviceBinding(@NonNull RelativeLayout rootView,
            @NonNull LinearLayout centerConteiner,
            @NonNull TableLayout codeResponse, @NonNull TextView newDevCodeVal,
            @NonNull TextView newDevGetCodeBtn, @NonNull TextView newDevNote,
            @NonNull TextView newDevValidityVal, @NonNull TableRow tableRow1,
            @NonNull TableRow tableRow2) {
        this.rootView = rootView;
        this.centerConteiner = centerConteiner;
        this.codeResponse = codeResponse;
        this.newDevCodeVal = newDevCodeVal;
        this.newDevGetCodeBtn = newDevGetCodeBtn;
        this.newDevNote = newDevNote;
        this.newDevValidityVal = newDevValidityVal;
        this.tableRow1 = tableRow1;
        this.tableRow2 = tableRow2;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentNewDeviceBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentNewDeviceBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so the returned view is the layout root that bind expects;
        // parent, when given, supplies LayoutParams for that root.
        View root = inflater.inflate(R.layout.fragment_new_device, parent, false);
        // parent must be non-null when attachToParent is true, since addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentNewDeviceBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // A break from any check jumps past the return to the throw below, carrying the failing id
        // in id.
        missingId: {
            // Example: if new_dev_note is missing, the first four lookups succeed, id is left at
            // R.id.new_dev_note, and the last three ids are never looked up.
            id = R.id.center_conteiner;
            LinearLayout centerConteiner = ViewBindings.findChildViewById(rootView, id);
            if (centerConteiner == null) {
                break missingId;
            }

            id = R.id.code_response;
            TableLayout codeResponse = ViewBindings.findChildViewById(rootView, id);
            if (codeResponse == null) {
                break missingId;
            }

            id = R.id.new_dev_code_val;
            TextView newDevCodeVal = ViewBindings.findChildViewById(rootView, id);
            if (newDevCodeVal == null) {
                break missingId;
            }

            id = R.id.new_dev_get_code_btn;
            TextView newDevGetCodeBtn = ViewBindings.findChildViewById(rootView, id);
            if (newDevGetCodeBtn == null) {
                break missingId;
            }

            id = R.id.new_dev_note;
            TextView newDevNote = ViewBindings.findChildViewById(rootView, id);
            if (newDevNote == null) {
                break missingId;
            }

            id = R.id.new_dev_validity_val;
            TextView newDevValidityVal = ViewBindings.findChildViewById(rootView, id);
            if (newDevValidityVal == null) {
                break missingId;
            }

            id = R.id.tableRow1;
            TableRow tableRow1 = ViewBindings.findChildViewById(rootView, id);
            if (tableRow1 == null) {
                break missingId;
            }

            id = R.id.tableRow2;
            TableRow tableRow2 = ViewBindings.findChildViewById(rootView, id);
            if (tableRow2 == null) {
                break missingId;
            }

            // The cast happens after all eight lookups pass; a root that is not a RelativeLayout
            // throws ClassCastException here.
            return new FragmentNewDeviceBinding((RelativeLayout) rootView, centerConteiner,
                    codeResponse, newDevCodeVal, newDevGetCodeBtn, newDevNote, newDevValidityVal,
                    tableRow1, tableRow2);
        }
        // getResourceName yields the package:type/entry form, such as <package>:id/new_dev_note,
        // which becomes the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
