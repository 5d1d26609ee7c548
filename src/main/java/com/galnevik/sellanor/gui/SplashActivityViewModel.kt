package com.galnevik.sellanor.gui

import androidx.lifecycle.ViewModel

class SplashActivityViewModel : ViewModel() {

    /**
     * Held in a ViewModel, so these values survive activity recreation on rotation.
     */
    var showOnboarding: SingleLiveEvent<Boolean> = SingleLiveEvent()
    var calledLaunchCase: Boolean = false
    var timeOut = -1
}
