package com.zenvavo.util.volley;

import androidx.annotation.Nullable;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Volley's response and error listeners in one: both end in {@link #onResponse(Object, VolleyError)}.
 */
public abstract class ResponseListener<T> implements Response.Listener<T>, Response.ErrorListener {

    public abstract void onResponse(@Nullable T response, @Nullable VolleyError error);

    @Override
    public void onResponse(T response) {
        onResponse(response, null);
    }

    /**
     * Volley's HTTP errors (ServerError, AuthFailureError…) carry no message: they are handed on
     * as an error whose message names the HTTP status, e.g. "HTTP 404".
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        if (error.getMessage() == null && error.networkResponse != null) {
            error = new VolleyError("HTTP " + error.networkResponse.statusCode, error);
        }
        onResponse(null, error);
    }
}
