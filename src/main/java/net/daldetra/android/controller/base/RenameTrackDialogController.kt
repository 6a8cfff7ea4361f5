/*
 * Shows a rename dialog on top of APDialogController's shared views. It prefills the edit field
 * with the current title and selects all of it. The edited text goes to renameCallback, and the
 * dialog closes, when the primary button is pressed or the keyboard's Done or Enter action fires.
 * The soft keyboard opens when the view attaches and closes when it detaches.
 */
package net.daldetra.android.controller.base

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.trailrunproject.android.R
import net.daldetra.android.AppRouterUtil

class RenameTrackDialogController(
    val trackTitle: String = "",
    val renameCallback: (name: String) -> Unit = {},
    detachCallback: (() -> Unit)? = null
) : APDialogController(detachCallback) {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val rootView = super.onCreateView(inflater, container)
        headText.text = context?.getString(R.string.rename_track_title)
        bodyText.text = context?.getString(R.string.rename_track_blurb)

        renameEditText.visibility = View.VISIBLE
        renameEditText.setText(trackTitle)
        renameEditText.requestFocus()
        // Selecting the whole title means the first keystroke replaces it; for a title "Run" the
        // selection spans 0 to 3.
        renameEditText.setSelection(0, trackTitle.length)
        renameEditText.setOnEditorActionListener(DoneOnEditorActionListener())

        primaryButton.text = context?.getString(R.string.rename_track_action)
        primaryButton.setOnClickListener { submitRename() }

        secondaryButton.text = context?.getString(R.string.action_cancel)

        return rootView
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        AppRouterUtil.showKeyboard(view.context, renameEditText)
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
        AppRouterUtil.hideKeyboard(view.context)
    }

    private fun submitRename() {
        // The callback gets the text exactly as typed, with no trimming or empty check, so a
        // cleared field passes "".
        renameCallback.invoke(renameEditText.text.toString())
        dismissDialog()
    }

    inner class DoneOnEditorActionListener : TextView.OnEditorActionListener {
        override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
            // IME_NULL covers a hardware Enter key. Returning true consumes the action, while any
            // other action returns false so the default handling still runs.
            if (arrayOf(EditorInfo.IME_ACTION_DONE, EditorInfo.IME_NULL).contains(actionId)) {
                AppRouterUtil.hideKeyboard(v.context)
                submitRename()
                return true
            }
            return false
        }
    }
}
