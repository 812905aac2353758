package com.zenvavo.laurene.calccore;

import android.content.Context;

/**
 * A saved copy of the calculator core's state. SKELETON.
 */
public class CCContext {

    public CCContext(Context context, boolean isMain) {
    }

    /** Resets the saved state to that of a fresh calculator. */
    public void clear() {
    }

    /** Keeps the saved state across restarts (main context only). */
    public void save() {
    }

    /** Copies the core's current state into this context. */
    public void copyFromCore() {
    }

    /** Loads this context's state into the core. */
    public void copyToCore() {
    }
}
