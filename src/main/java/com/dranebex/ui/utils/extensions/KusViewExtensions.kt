package com.dranebex.ui.utils.extensions

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar

/**
 * Makes the view visible.
 */
fun View.show() {
    visibility = View.VISIBLE
}

/**
 * Removes the view from the layout (GONE).
 */
fun View.remove() {
    // Unlike INVISIBLE, GONE also gives up the view's space in the layout.
    visibility = View.GONE
}

/**
 * Hides the soft keyboard shown for this view's window.
 */
fun View.hideKeyboard() {
    // as? gives null when the service is absent, and then nothing happens.
    val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    // Flags 0 sets no condition on how the keyboard was shown.
    inputMethodManager?.hideSoftInputFromWindow(windowToken, 0)
}

/**
 * Hides the soft keyboard shown for [view]'s window.
 */
fun Fragment.hideKeyboard(view: View) = view.hideKeyboard()

/**
 * Shows [message] in a short snackbar at this view.
 */
fun View.showSnackbar(message: String) {
    Snackbar.make(this, message, Snackbar.LENGTH_SHORT).show()
}

/**
 * Shows [message] in a short toast.
 */
fun Context.showToast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}
