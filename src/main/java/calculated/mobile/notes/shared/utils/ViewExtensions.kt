/*
 * Extension helpers for views: an inflater from any Context, a click listener that drops rapid
 * repeats, and showing or hiding the soft keyboard.
 */
package calculated.mobile.notes.shared.utils

import android.content.Context
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager

fun Context.layoutInflater(): LayoutInflater = LayoutInflater.from(this)

/** A click listener that ignores a second click within [interval] milliseconds. */
fun View.setSafeOnClickListener(interval: Long = 600, onSafeClick: (View) -> Unit) {
    var lastClickTime = 0L
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        // Each listener keeps its own time; with the default 600, clicks at 1000 and 1400 ms run
        // the action once, and one at 1700 runs it again.
        if (lastClickTime == 0L || now - lastClickTime >= interval) {
            lastClickTime = now
            onSafeClick(it)
        }
    }
}

fun View.hideKeyboard() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(windowToken, 0)
}

fun View.showKeyboard() {
    requestFocus()
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}
