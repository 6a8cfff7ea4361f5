/*
 * Shows and hides the soft keyboard through the system InputMethodManager. Hiding takes the window
 * token from the focused view, so it needs an Activity with a current focus; for any other
 * context, or with no focus, the keyboard stays as it is. showKeyboard asks with SHOW_IMPLICIT, so
 * it does not force the keyboard up.
 */
package net.daldetra.android

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object AppRouterUtil {
    /**
     * Leaves the screen that was just popped without its keyboard.
     */
    fun goBack(activity: Activity) {
        hideKeyboard(activity)
    }

    fun showKeyboard(context: Context, view: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideKeyboard(context: Context) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        (context as? Activity)?.currentFocus?.let { imm.hideSoftInputFromWindow(it.windowToken, 0) }
    }
}
