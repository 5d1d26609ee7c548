package com.galnevik.sellanor;

import androidx.fragment.app.FragmentActivity;

/**
 * App-side shortcuts to the shared helpers in com.galnevik.common.internal.Utils.
 */
public class Utils {

    /**
     * Opens this app's store page, in the store app if there is one, else in the browser.
     */
    public static void openMeOnGooglePlay(FragmentActivity activity) {
        com.galnevik.common.internal.Utils.openMeOnGooglePlay(activity, null);
    }
}
