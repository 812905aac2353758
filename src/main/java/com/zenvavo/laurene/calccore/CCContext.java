package com.zenvavo.laurene.calccore;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A saved copy of the calculator core's state, as the plain string that CalcCore.saveState gives.
 * The main context is kept in SharedPreferences by save() and read back when the next main context
 * is made; another context starts as a copy of the core.
 */
public class CCContext {

    private static final String PREFERENCES_NAME = "CCContext";
    private static final String MAIN_STATE_KEY = "MainState";

    private final Context _context;
    private final boolean _isMain;
    private String _state;

    public CCContext(Context context, boolean isMain) {
        _context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        _isMain = isMain;
        // Another context starts from the core as it is, so that memory and the tape carry over.
        _state = isMain ? preferences().getString(MAIN_STATE_KEY, "{}") : CalcCore.saveState();
    }

    /** A fresh calculation: no entry, value 0, nothing pending. Memory and tape stay. */
    public void clear() {
        _state = CalcCore.clearedState(_state);
    }

    /** Keeps the saved state across restarts (main context only). */
    public void save() {
        if (_isMain) {
            preferences().edit().putString(MAIN_STATE_KEY, _state).apply();
        }
    }

    /**
     * Copies the core's current state into this context; the main context keeps it at once, as
     * BaseMainActivity copies it on every pause but saves only after the settings screen.
     */
    public void copyFromCore() {
        _state = CalcCore.saveState();
        save();
    }

    /** Loads this context's state into the core. */
    public void copyToCore() {
        CalcCore.loadState(_state);
    }

    private SharedPreferences preferences() {
        return _context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
