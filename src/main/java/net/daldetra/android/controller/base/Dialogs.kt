/*
 * Shows Material Dialogs message boxes from a Conductor controller. showError looks up a localized
 * title, falling back to a fixed one, and passes it to showMessage. Any exception while building
 * or showing a dialog is logged and turned into a null return, so callers must handle null.
 */
package net.daldetra.android.controller.base

import timber.log.Timber
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback
import com.bluelinelabs.conductor.Controller
import com.trailrunproject.android.R

/**
 * Show a dialog message with a single button
 */
fun Controller.showMessage(title: String, message: String, callback: SingleButtonCallback? = null): MaterialDialog? {
    try {
        // The activity!! throws when the controller has no activity; the catch below then returns
        // null. The positive handler forwards to the optional callback, so a null callback adds no
        // extra action.
        val builder = MaterialDialog.Builder(activity!!)
                .title(title)
                .content(message)
                .titleColorRes(R.color.gray2)
                .contentColorRes(R.color.gray2)
                .positiveColorRes(R.color.gray2)
                .positiveText(R.string.dialog_error_dismiss)
                .onPositive(SingleButtonCallback { materialDialog, dialogAction -> callback?.onClick(materialDialog, dialogAction) })

        val dialog = builder.build()
        dialog.show()
        return dialog
    } catch (e: Exception) {
        Timber.e(e, "Error showing dialog")
        // Null means no dialog is on screen.
        return null
    }

}

/**
 * Show an error message
 */
fun Controller.showError(message: String, callback: SingleButtonCallback? = null): MaterialDialog? {
    // The resources are null when the controller has none, so the literal title is used.
    return showMessage(resources?.getString(R.string.dialog_error_title)?: "System Error", message, callback)
}
