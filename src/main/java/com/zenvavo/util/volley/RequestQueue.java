/*
 * Holds a single Volley queue, created on the first getInstance call; later calls return it
 * whatever context they pass.
 */
package com.zenvavo.util.volley;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley request queue.
 */
public final class RequestQueue {

    private static RequestQueue instance;

    private final com.android.volley.RequestQueue _queue;

    private RequestQueue(Context context) {
        // The application context keeps the long-lived queue from holding on to the caller's
        // activity.
        _queue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized so that two first calls cannot create two queues.
     */
    public static synchronized RequestQueue getInstance(Context context) {
        if (instance == null) {
            instance = new RequestQueue(context);
        }
        return instance;
    }

    public <T> Request<T> add(Request<T> request) {
        return _queue.add(request);
    }
}
