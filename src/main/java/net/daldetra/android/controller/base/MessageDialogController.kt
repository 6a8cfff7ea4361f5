/*
 * Shows a header and an optional body from string resource ids. Both action buttons are hidden, so
 * only the close button stays.
 */
package net.daldetra.android.controller.base

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import timber.log.Timber

/**
 * A Dialog that displays a header and an optional body
 *
 */
class MessageDialogController(val headStringId: Int,
                              val bodyStringId: Int? = null,
                              detachCallback: (() -> Unit)? = null)
    : APDialogController(detachCallback) {

    /**
     * A head id of 0 skips all text setup.
     */
    constructor() : this(0)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = super.onCreateView(inflater, container)

        closeButton.visibility = View.VISIBLE

        // Zero means no message, so the base layout's texts stay.
        if (headStringId != 0) {
            // If either lookup throws, for example on an unknown id, both texts are replaced with
            // fixed error strings.
            try {
                headText.text = applicationContext?.getString(headStringId)
                // Without a body id, the body text is left as the base set it.
                bodyStringId?.let {
                    bodyText.text = applicationContext?.getString(it)
                }
            } catch (e: Exception) {
                Timber.d(e)
                headText.text = "Error"
                bodyText.text = "Message not found"
            }

        }

        primaryButton.visibility = View.GONE

        secondaryButton.visibility = View.GONE

        return view
    }

}
