package net.daldetra.android.controller.base

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.trailrunproject.android.R
import net.daldetra.android.controller.Events
import org.greenrobot.eventbus.EventBus

/**
 * A controller to handle asking logged out user to return to login page

 */
class LoggedOutAcceptTermsDialogController
(detachCallback: (() -> Unit)? = null)
    : APDialogController(detachCallback) {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = super.onCreateView(inflater, container)
        // A null applicationContext leaves each text null rather than failing.
        headText.text = applicationContext?.getString(R.string.logged_out_accept_terms_head)
        bodyText.text = applicationContext?.getString(R.string.logged_out_accept_terms_body)
        primaryButton.text = applicationContext?.getString(R.string.dialog_button_ok)

        // set up the buttons
        primaryButton.setOnClickListener {
            // go to login activity
            EventBus.getDefault().post(Events.GoToLoginEvent())
            // The login event is posted before dismissing, so the request goes out as this dialog
            // closes.
            this.dismissDialog()
        }

        // hide the second button
        secondaryButton.visibility = View.GONE

        return view
    }

}
