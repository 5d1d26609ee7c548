/*
 * Shows a full-width dialog pinned to the bottom of the screen, with two card buttons whose labels
 * are HTML-formatted strings. The caller attaches a Runnable to each card through setActions.
 * onCreate sets the content view and the labels. setActions looks the cards up in that content
 * view, so it must run after onCreate, for example after show().
 */
package com.galnevik.sellanor.gui

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.card.MaterialCardView
import com.sellanor.sellanor.R
import com.galnevik.common.internal.Utils

class OptionsDialog : Dialog {

    /**
     * Holds the context passed to either constructor; onCreate reads both label strings through
     * it.
     */
    var mContext: Context? = null

    constructor(context: Context) : super(context) {mContext = context }

    constructor(context: Context, themeResId: Int) : super(context, themeResId) {
        mContext = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.connect_options_dialog_layout)
        // The modified attributes are assigned back to the window so that the bottom gravity takes
        // effect.
        window?.attributes?.let {
            it.gravity = Gravity.BOTTOM
            window?.attributes = it
        }
        // A color of 0 is fully transparent, which removes the default dialog background behind
        // the layout.
        window?.setBackgroundDrawable(ColorDrawable(0))
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val continueBtnName = mContext?.getString(R.string.continue_by_watching_ads)
        val getPremiumBtnName = mContext?.getString(R.string.get_premium_without_ads)
        findViewById<TextView>(R.id.options_dialog_continue_btn_tv).text = Utils.fromHtmlCompat(continueBtnName)
        findViewById<TextView>(R.id.options_dialog_get_premium_btn_tv).text = Utils.fromHtmlCompat(getPremiumBtnName)
    }

    fun setActions(continueBtnAction: Runnable, getPremiumAction: Runnable) {
        // Each click only runs the given Runnable and does not dismiss the dialog itself.
        findViewById<MaterialCardView>(R.id.continue_btn).setOnClickListener {continueBtnAction.run()  }
        findViewById<MaterialCardView>(R.id.free_trial_btn).setOnClickListener {getPremiumAction.run()  }
    }


}
