/*
 * Shows a progress dialog with a message that the user cannot cancel. onCreate picks the message.
 * The DialogFragment lifecycle calls onCreateDialog after onCreate, so the message is ready when
 * the progress layout is inflated and its text is set.
 */
package com.galnevik.sellanor.gui

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.DialogFragment
import com.sellanor.sellanor.R

class ProcessingDialog : DialogFragment() {

    private var message: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        message = arguments?.getString("message")
        // Fallback order: the "message" argument, then the string resource, then a fixed literal,
        // so the text is never null or empty.
        if (message.isNullOrEmpty()) {
            message = activity?.getString(R.string.waiting_purchase_registration)
        }
        if (message.isNullOrEmpty()) {
            message = "Processing..."
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): AppCompatDialog {
        val builder = AlertDialog.Builder(requireContext())
        val layoutInflater = LayoutInflater.from(requireContext())
        val progressView = layoutInflater.inflate(R.layout.progress_layout, null)
        val textView = progressView.findViewById<TextView>(R.id.textView)
        textView.text = message
        builder.setView(progressView)
        val dialog = builder.create()
        // Both this call and isCancelable = false below are needed: the first blocks outside taps,
        // the second also blocks the back key.
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(0))
        isCancelable = false
        return dialog
    }
}
