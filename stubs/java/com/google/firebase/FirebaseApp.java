// Stand-in for Firebase's app object: the real SDK sets it up from a content provider of its own;
// this one finds the running application through the platform, for the stand-ins that are called
// without a Context.
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static FirebaseApp getInstance() {
        try {
            Object application = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return new FirebaseApp((Context) application);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public Context getApplicationContext() {
        return context;
    }
}
