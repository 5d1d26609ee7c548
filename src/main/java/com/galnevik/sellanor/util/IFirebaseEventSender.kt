/*
 * Sends a named analytics event, with an optional Bundle of parameters.
 */
package com.galnevik.sellanor.util

import android.os.Bundle

interface IFirebaseEventSender {
    fun sendEvent(evenName: String, bundle: Bundle? = null)
}
