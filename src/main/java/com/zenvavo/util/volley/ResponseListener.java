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

    @Override
    public void onErrorResponse(VolleyError error) {
        onResponse(null, error);
    }
}
