/*
 * A callback the adapter fires after it has started a store page for a tapped entry.
 */
package com.caltefen.appresources

internal interface OpenStoreListener {
    fun storeOpened()
}
