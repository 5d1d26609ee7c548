/*
 * Shows a rating dialog that sends ratings of 4 or more to the app's store page and dismisses
 * itself, while lower ratings get a thank-you toast instead. m_clickedStar is shared by three
 * paths: the star views' click handler, the RatingBar listener and the Rate button. A rating of 4
 * or above opens the store at once from either star path. The Rate button opens the store for 0,
 * meaning no star chosen, without a toast. For example, choosing 3 and pressing Rate shows the
 * toast without confirmation and does not open the store.
 */
package com.galnevik.sellanor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;

import com.sellanor.sellanor.R;

/**
 * Class provides simple dialog for rate app feature
 */
public class RateDialog extends DialogFragment implements View.OnClickListener, RatingBar.OnRatingBarChangeListener {
    public static final String DEFAULT_PREF_NAME = "ratedialog_pref";

    /**
     * Last chosen rating; 0 means no star has been chosen yet.
     */
    private int m_clickedStar = 0;

    /**
     * Tries the market: URI first, falls back to the https store page when no app handles it, and
     * shows a short toast if that fails too.
     */
    private void openPlayMarket() {
        try {
            Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
            } catch (Exception exc) {
                Toast.makeText(getActivity(), getString(R.string.cannot_open_play_market), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * show toast
     */
    private void showToast(String text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View content = layoutInflater.inflate(R.layout.rate_dialog_view, null);

        RatingBar ratingBar = content.findViewById(R.id.rating_bar);
        ratingBar.setOnRatingBarChangeListener(this);
        AppCompatButton rateButton = content.findViewById(R.id.ratedlg_rateBtn);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The 0 case sends users who skipped the stars straight to the store, without the
                // confirmation toast.
                if (m_clickedStar >= 4 || m_clickedStar == 0) {
                    openPlayMarket();
                    if (m_clickedStar != 0) {
                        showToast(getResources().getString(R.string.ratedlg_toast_with_confirm));
                    }
                } else {
                    showToast(getResources().getString(R.string.ratedlg_toast_wo_confirm));
                }
                dismiss();
            }
        });
        AppCompatButton cancelButton = content.findViewById(R.id.ratedlg_cancelBtn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        builder.setView(content);
        return builder.create();
    }

    @Override
    public void onClick(View view) {
        // Expects the clicked view to carry an Integer tag; a tag of another type makes the cast
        // throw.
        m_clickedStar = (Integer) view.getTag();
        // The highlight loop below still runs after dismiss.
        if (m_clickedStar >= 4) {
            openPlayMarket();
            showToast(getResources().getString(R.string.ratedlg_toast_with_confirm));
            dismiss();
        }
        ViewGroup parent = (ViewGroup) view.getParent();
        // Selects sibling stars whose tag is at most the chosen rating; with 3 chosen, tags 1 to 3
        // are selected and 4 and 5 cleared, while untagged views are left as they are.
        for (int i = 0; i < parent.getChildCount(); i++) {
            final View childView = parent.getChildAt(i);
            Integer tagID = (Integer) childView.getTag();
            if (tagID != null) {
                if (tagID <= m_clickedStar) {
                    childView.setSelected(true);
                } else {
                    childView.setSelected(false);
                }
            }
        }
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // The cast truncates the rating, so 3.5 becomes 3 and does not open the store.
        m_clickedStar = (int) rating;
        if (m_clickedStar >= 4) {
            openPlayMarket();
            showToast(getResources().getString(R.string.ratedlg_toast_with_confirm));
            dismiss();
        }
    }
}
