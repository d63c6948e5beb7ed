/*
 * Keeps a single Volley RequestQueue for the process, created on the first getInstance call. The
 * method is synchronized, so concurrent first calls still build only one queue.
 */
package com.melvano.phendo.Network;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The one Volley request queue that APIRequests shares across the app.
 */
public class CallRequestQueue {
    private static CallRequestQueue instance;
    private final RequestQueue requestQueue;

    private CallRequestQueue(Context context) {
        // The application context lets the queue outlive the screen that created it.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized CallRequestQueue getInstance(Context context) {
        // Later callers' contexts are ignored once the queue exists.
        if (instance == null)
            instance = new CallRequestQueue(context);
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
