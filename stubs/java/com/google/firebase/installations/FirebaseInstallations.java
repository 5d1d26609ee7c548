// Stand-in for Firebase Installations: the real SDK registers the installation with Google's
// servers, which aren't reachable here; this one makes the id once per install and keeps it in
// the app's preferences.
package com.google.firebase.installations;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstallations {

    private FirebaseInstallations() {
    }

    public static FirebaseInstallations getInstance() {
        return new FirebaseInstallations();
    }

    public Task<String> getId() {
        return Tasks.forResult(keptId());
    }

    private static synchronized String keptId() {
        SharedPreferences prefs = FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences("firebase_installations", Context.MODE_PRIVATE);
        String id = prefs.getString("fid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("fid", id).apply();
        }
        return id;
    }
}
