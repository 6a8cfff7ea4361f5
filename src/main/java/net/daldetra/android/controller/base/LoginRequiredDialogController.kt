package net.daldetra.android.controller.base

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.trailrunproject.android.R
import net.daldetra.android.controller.Events
import net.daldetra.android.controller.trail.TrailDetailController
import net.daldetra.apcore.AppSession
import android.content.Intent
import android.net.Uri
import timber.log.Timber
import org.greenrobot.eventbus.EventBus

/**
 * A [com.bluelinelabs.conductor.Controller] that implements a login required
 * dialog for a guest action.
 *
 */
class LoginRequiredDialogController(val action: TrailDetailController.PendingAction,
                                    val isGem: Boolean = false,
                                    detachCallback: (() -> Unit)? = null)
    : APDialogController(detachCallback) {

    // an empty constructor
    constructor() : this(TrailDetailController.PendingAction.Todo, false, null)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = super.onCreateView(inflater, container)

        // get the action title
        var title: String? = if (isGem) {
            // isGem is checked first, so it wins over any action, including PhotoRating.
            applicationContext?.getString(R.string.login_required_gem)
        } else if (action === TrailDetailController.PendingAction.PhotoRating) {
            applicationContext?.getString(R.string.login_required_photo)
        } else {
            // The subject is null when there is no current sport or it has no display name.
            AppSession.Session.sport?.displayName?.toLowerCase()
        }

        // get the message string
        val msg = applicationContext?.getString(action.headStringId, title)
        // get the extra string
        val extra = applicationContext?.getString(action.bodyStringId, title)

        // configure dialog

        // populate the title
        headText.text = msg
        // populate the body
        bodyText.text = extra

        // set up the buttons
        primaryButton.setText(R.string.login_required_log_in)
        secondaryButton.setText(R.string.login_required_sign_up)
        // Dismissing after the post closes the dialog.
        primaryButton.setOnClickListener {
            // go to login activity
            EventBus.getDefault().post(Events.GoToLoginEvent())
            dismissDialog()
        }

        secondaryButton.setOnClickListener {
            try {
                // The sport!! throws when no sport is set. Like a failure to find an activity for
                // the intent, it is caught, and nothing opens.
                val uri = Uri.parse("${AppSession.Session.sport!!.siteUrl}/auth/login?action=emailForm&type=mobileSignup")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            } catch (e: Exception) {
                Timber.e(e, "Error launching create account url")
            }
        }

        return view
    }
}
