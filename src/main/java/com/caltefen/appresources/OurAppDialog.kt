/*
 * Shows the app list full screen in a three-column grid and hides its close button behind a
 * countdown. counter drives the countdown through lifecycleScope and the shared count field. When
 * a store page opens, the adapter's OpenStoreListener skips the countdown and sets
 * isCloseOnResume, so onResume dismisses the dialog when the user comes back. Every close path
 * runs closeDialog, then the OurAppListener, then dismiss().
 */
package com.caltefen.appresources

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

class OurAppDialog : DialogFragment() {
    private var recyclerView: RecyclerView? = null
    internal var close: ImageView? = null
    internal var counter: TextView? = null
    /**
     * Holds the seconds left before close appears. counter decrements it and it is kept across
     * pauses, so onResume picks up from the remaining value.
     */
    internal var count = 9
    private var counterJob: Job? = null
    /**
     * This optional lambda runs before the listener on every close. It is read only at close time,
     * so it can be set after show().
     */
    var closeDialog: (() -> Unit)? = null

    private var listener: OurAppListener? = null

    /**
     * Set once a store page has been opened. The next onResume then closes the dialog instead of
     * waiting for the countdown.
     */
    private var isCloseOnResume = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        // This size is only a starting value; onStart replaces it with a match-parent window.
        dialog?.window?.setLayout(1024, 1024)
        val view = inflater.inflate(R.layout.dialog_our_app, container, false)
        counter = view.findViewById(R.id.counter)
        close = view.findViewById(R.id.close)
        recyclerView = view.findViewById(R.id.recyclerView)
        close?.setOnClickListener {
            closeDialog?.invoke()
            listener?.closeDialog()
            dismiss()
        }
        initAdapter()
        return view
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            // Consume every key event except the release of the back key
            dialog.setOnKeyListener { _, keyCode, event ->
                return@setOnKeyListener keyCode != KeyEvent.KEYCODE_BACK || event?.action != KeyEvent.ACTION_UP
            }
            dialog.window?.setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.BLACK))
        }
    }

    override fun onResume() {
        super.onResume()
        // Restarts the countdown from the current count. For example, paused at 4, it goes on 4,
        // 3, 2, 1 and then shows close.
        counter(count)
        if (isCloseOnResume) {
            closeDialog?.invoke()
            listener?.closeDialog()
            dismiss()
        }
    }

    /**
     * Shows seconds, waits one second, decrements count and calls itself again. At 0 it hides
     * the counter and reveals close, so from 9 that takes nine ticks. It runs only while the
     * fragment is resumed.
     */
    internal fun counter(seconds: Int) {
        // When called from inside the countdown, this cancels the calling job, which has nothing
        // left to run. The new job is launched in lifecycleScope rather than under the old job, so
        // the cancel does not reach it.
        counterJob?.cancel()
        counterJob = lifecycleScope.launchWhenResumed {
            if (seconds == 0) {
                close?.visibility = View.VISIBLE
                counter?.visibility = View.GONE
            } else {
                counter?.text = seconds.toString()
                delay(1000)
                // This decrements the shared field rather than seconds, so onResume and the next
                // tick agree on what remains.
                count -= 1
                counter(count)
            }
        }
    }

    /**
     * The listener is read only when the dialog closes, so it can be set after show().
     */
    fun setListener(listener: OurAppListener) {
        this.listener = listener
    }

    private fun initAdapter() {
        val list = arrayListOf<AppInfo>()
        list.add(
            AppInfo(
                R.drawable.logo_fp_body,
                "FitPix Body",
                "com.caltefen.fitpix"
            )
        )
        list.add(
            AppInfo(
                R.drawable.logo_calendar,
                "Love Calendar",
                "com.caltefen.lovetracker"
            )
        )
        list.add(
            AppInfo(
                R.drawable.logo_lc_video,
                "Love Video Editor",
                "com.caltefen.lcvideoeffects"
            )
        )
        list.add(
            AppInfo(
                R.drawable.logo_lc_slide,
                "Love Slideshow Maker",
                "com.caltefen.lcvideoslideshow"
            )
        )
        list.add(
            AppInfo(
                R.drawable.logo_fp_photo,
                "FitPix Photo Editor",
                "com.caltefen.photoeditor"
            )
        )
        list.add(
            AppInfo(
                R.drawable.logo_fp_collage,
                "FitPix Collage Maker",
                "com.caltefen.fitpix.collage"
            )
        )
        list.add(
            AppInfo(
                R.drawable.logo_lc,
                "Love Collage Maker",
                "com.caltefen.lovecollage"
            )
        )
        list.add(
            AppInfo(
                R.drawable.logo_fp_selfie,
                "FitPix Selfie Editor",
                "com.caltefen.fitpix.selfie"
            )
        )
        list.add(
            AppInfo(
                R.drawable.logo_fp_slide,
                "FitPix Slideshow Maker",
                "com.caltefen.fitpix.slideshow"
            )
        )
        list.add(
            AppInfo(
                R.drawable.logo_fp_video,
                "FitPix Video Editor",
                "com.caltefen.fitpix.video"
            )
        )
        list.add(
            AppInfo(
                R.drawable.logo_fp_vault,
                "FitPix Media Vault",
                "com.caltefen.fitpix.mediavault"
            )
        )
        list.add(
            AppInfo(
                R.drawable.logo_fastzilla_vpn,
                "Fastzilla VPN",
                "com.webzilla.vpn"
            )
        )


        // The order is reshuffled each time the view is created, so it can differ between
        // showings.
        list.shuffle()
        recyclerView?.setHasFixedSize(true)
        // With three columns, the twelve entries fill four rows.
        recyclerView?.layoutManager = GridLayoutManager(requireContext(),3)
        val openStoreListener = object : OpenStoreListener {
            override fun storeOpened() {
                // counter(0) reveals close at once, and the flag makes the next onResume dismiss
                // the dialog.
                counter(0)
                isCloseOnResume = true
            }

        }
        // The adapter receives the shuffled list, so its positions follow the shuffled order.
        recyclerView?.adapter = OurAppAdapter(context, list, openStoreListener)
    }

    companion object {

        /**
         * Shows a new instance under the tag "OurAppDialog" and returns it so the caller can
         * attach closeDialog or a listener.
         */
        fun show(supportFragmentManager: FragmentManager): OurAppDialog {
            val dialog = OurAppDialog()
            dialog.show(supportFragmentManager, "OurAppDialog")
            return dialog
        }
    }
}
