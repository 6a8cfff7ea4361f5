/*
 * Shows a single padded text view whose blurb is formatted with the current session's app title
 * and sport display name.
 */
package net.daldetra.android.controller.misc

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.trailrunproject.android.R
import net.daldetra.android.APScreen
import net.daldetra.android.controller.base.BaseController
import net.daldetra.apcore.AppSession
import net.daldetra.aputils.analytics.Screen

/**
 * What the app is for.
 */
class AboutAppController : BaseController() {

    override val screen: Screen
        get() = APScreen.AboutApp

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View =
        TextView(container.context).apply {
            setPadding(40, 40, 40, 40)
            // Either session value may be null, and it is passed to the format string as null.
            text = resources.getString(R.string.about_app_blurb, AppSession.Session.app?.title, AppSession.Session.sport?.displayName)
        }
}
