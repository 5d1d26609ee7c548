/*
 * A callback the dialog fires when the user taps close, or when it closes itself on resume after a
 * store visit.
 */
package com.caltefen.appresources

interface OurAppListener {
    fun closeDialog()
}
