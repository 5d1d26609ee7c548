/*
 * Shows a frameless popup with a promo image read from a file in app-private storage and one
 * positive button. Its arguments supply the file name under "promo" and, under "OK_BTN", whether
 * the button only dismisses or reports an upgrade click to the host activity. onCreateDialog
 * builds the AlertDialog. onResume then loads the image and styles the button, which exists only
 * once the dialog is shown. onDestroy deletes the image file unless the activity is only being
 * recreated, so the picture survives rotation but is shown once.
 */
package com.galnevik.sellanor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellanor.sellanor.R;

import java.io.File;

/**
 * Class dialog for showing popups with advertisements.
 */
public class NotifyDialog extends DialogFragment {
    public static final String PROMO_IMG_FILENAME                        = "";

    /**
     * The host activity must implement this; onAttach casts to it and throws ClassCastException if
     * it does not.
     */
    public interface OnUpgradeBtnCliclListener{
        public void onUpgradeClick(DialogInterface dialog);
    }

    private AlertDialog dlg;
    private OnUpgradeBtnCliclListener mListener;
    private ImageView mPromoImage;
    private TextView mMonthlyPriceView;
    private TextView mAnnualPriceView;
    private int mPicW,mPicH;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mListener = (OnUpgradeBtnCliclListener)activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        View content = dlg.getWindow().getDecorView();
        final int height = content.getHeight();
        // The "promo" argument is required, since new File with a null child name throws
        // NullPointerException; a file that is absent is skipped and the image view keeps its
        // layout default.
        File promo = new File(getActivity().getFilesDir(),getArguments().getString("promo"));
        if(promo.exists()){
            // decodeFile returns null for data it cannot decode, which leaves the image view
            // empty.
            Bitmap pic = BitmapFactory.decodeFile(promo.getAbsolutePath());
            mPromoImage.setImageBitmap(pic);
        }

        // The positive button exists only after the dialog has been created and shown, so the null
        // check covers the case where it is not there yet.
        Button button = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
        if(button != null){
            button.setTextColor(getActivity().getResources().getColor(R.color.notify_dlg_positive_btn));
            button.setTextSize(20.0f);
            button.setTypeface(null, Typeface.BOLD);
        }
    }

    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        final View content = layoutInflater.inflate(R.layout.notify_dialog_content, null);

        mPromoImage = content.findViewById(R.id.notify_dlg_promo);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setCancelable(true);
        // With OK_BTN true the button just dismisses; otherwise it is labelled as an upgrade and
        // hands the dialog to the host listener.
        if(getArguments().getBoolean("OK_BTN"))
            alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    dialog.dismiss();
                }
            });
        else{
            alertDialogBuilder.setPositiveButton(R.string.notify_dlg_upgrade, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    mListener.onUpgradeClick(dialog);
                }
            });
        }
        dlg = alertDialogBuilder.create();
        // Title removal has to be requested before content is attached, which is why it comes
        // before setView.
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Zero spacing lets the inflated layout fill the dialog area.
        dlg.setView(content, 0, 0, 0, 0);
        return dlg;
    }

    public void onDestroy() {
        File promo = new File(getActivity().getFilesDir(),getArguments().getString("promo"));
        // isChangingConfigurations keeps the file across a rotation, so onResume of the recreated
        // dialog can still load it.
        if(promo.exists() && !getActivity().isChangingConfigurations())
            promo.delete();
        super.onDestroy();
    }
};
