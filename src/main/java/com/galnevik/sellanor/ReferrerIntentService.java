/*
 * Handles each queued intent on the IntentService worker thread by passing its "referrer" string
 * extra, which can be null, to MainActivity.writeReferrer.
 */
package com.galnevik.sellanor;

import android.app.IntentService;
import android.content.Intent;

import com.galnevik.sellanor.gui.MainActivity;

public class ReferrerIntentService extends IntentService {
    public ReferrerIntentService(){
        super("reffererService");
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        String referrers = intent.getStringExtra("referrer");
        MainActivity.writeReferrer(this, referrers);
    }
}
