/*
 * Binds a fixed list of AppInfo entries to grid cells and turns a tap on a cell into a store-page
 * launch. Each holder is an inner class, so it reads the adapter's list and context directly. A
 * launch that does not throw is reported through OpenStoreListener so the dialog can react.
 */
package com.caltefen.appresources

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

internal class OurAppAdapter(
    val context: Context?,
    val mValues: List<AppInfo>,
    val openStoreListener: OpenStoreListener
) : RecyclerView.Adapter<OurAppAdapter.OurAppHolder>() {

    inner class OurAppHolder(v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.title)
        val icon: ImageView = v.findViewById(R.id.icon)
        /**
         * This lookup can return null. If the layout has no view with this id, the cell gets no
         * click handler.
         */
        val container: ConstraintLayout? = v.findViewById(R.id.container)

        init {
            container?.setOnClickListener {
                // The position is read when the tap happens, so the entry matches whatever item
                // the holder is bound to at that moment.
                openStore(mValues[adapterPosition].appId)
            }
        }

        private fun openStore(appId: String) {
            try {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$appId")
                )
                // This limits the intent to one package. If that app is missing, startActivity
                // throws, the catch swallows the error and storeOpened is not called.
                intent.setPackage("com.android.vending")
                // With a null context nothing is started, yet storeOpened still runs on the next
                // line.
                context?.startActivity(intent)
                openStoreListener.storeOpened()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OurAppAdapter.OurAppHolder {
        // attachToRoot is false because RecyclerView adds the view to the parent itself.
        val v =
            LayoutInflater.from(parent.context).inflate(R.layout.our_app_item, parent, false)
        return OurAppHolder(v)
    }

    override fun onBindViewHolder(holder: OurAppAdapter.OurAppHolder, position: Int) {
        holder.icon.setImageResource(mValues[position].icon)
        holder.title.text = mValues[position].title
    }

    override fun getItemCount(): Int {
        return mValues.size
    }


}
