// Stand-in for Firebase Instance ID (com.google.firebase.iid), written for this project because
// the Maven registry does not serve it.
package com.google.firebase.iid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** Hands out one random token per install, kept in the app's SharedPreferences. */
public class FirebaseInstanceId {

    private static final String PREFS = "firebase_iid";
    private static final String KEY_TOKEN = "token";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The install's token, or null when no application is running to store it. */
    public synchronized String getToken() {
        Context context = currentApplication();
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }

    /**
     * The running Application, looked up each call (not cached) so a new application, as in
     * each Robolectric test, gets its own preferences.
     */
    private static Context currentApplication() {
        try {
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return app instanceof Application ? (Application) app : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
