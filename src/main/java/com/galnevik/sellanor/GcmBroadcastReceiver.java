/*
 * Redirects each received broadcast intent to GcmIntentService by setting its component. The
 * intent keeps its extras, and the service is then started with it.
 */
package com.galnevik.sellanor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {


	@Override
	public void onReceive(Context context, Intent intent) {

		// Explicitly specify that GcmIntentService will handle the intent.
		ComponentName comp = new ComponentName(context.getPackageName(),
				GcmIntentService.class.getName());
		// Start the service.
		context.startService((intent.setComponent(comp)));
		// Reports RESULT_OK as the broadcast's result code once the service start has been
		// requested.
		setResultCode(Activity.RESULT_OK);
	}
}
