package net.daldetra.android.controller.base

import b.a.a_2
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback
import com.bluelinelabs.conductor.Controller
import com.trailrunproject.android.R

/**
 * Show a dialog message with a single button
 */
fun Controller.showMessage(title: String, message: String, callback: SingleButtonCallback? = null): MaterialDialog? {
    try {
        // activity!! throws when no activity is attached; the catch turns that into a null return.
        val builder = MaterialDialog.Builder(activity!!)
                .a(title)
                .b(message)
                .d(R.color.gray2)
                .f(R.color.gray2)
                .h(R.color.gray2)
                .e(R.string.dialog_error_dismiss)
                .c(SingleButtonCallback { materialDialog, dialogAction -> callback?.onClick(materialDialog, dialogAction) })

        val dialog = builder.b()
        dialog.show()
        return dialog
    } catch (e: Exception) {
        a_2.c(e, "Error showing dialog")
        return null
    }

}

/**
 * Show an error message
 */
fun Controller.showError(message: String, callback: SingleButtonCallback? = null): MaterialDialog? {
    // A fixed title is used when resources is null.
    return showMessage(resources?.getString(R.string.dialog_error_title)?: "System Error", message, callback)
}
