/*
 * An AsyncTask over ServAnswer inputs whose background step just returns null.
 */
package com.galnevik.sellanor;

import android.os.AsyncTask;

public class FlagsIconsDownloader extends AsyncTask<ServAnswer, Void, Void> {

    @Override
    protected Void doInBackground(ServAnswer... params) {
        return null;
        }
}
