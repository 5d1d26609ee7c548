/*
 * Splash screen state kept in a ViewModel, so it survives configuration changes.
 */
package com.galnevik.sellanor.gui

import androidx.lifecycle.ViewModel
import com.galnevik.common.billing.SingleLiveEvent

class SplashActivityViewModel : ViewModel() {

    var showOnboarding: SingleLiveEvent<Boolean> = SingleLiveEvent()
    var calledLaunchCase: Boolean = false
    var timeOut = -1
}
