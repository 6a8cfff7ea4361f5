/*
 * Shows the rate-the-app screen. Its text is filled from the current session's app and sport, and
 * its buttons open external pages through view intents, each reporting an analytics event.
 */
package net.daldetra.android.controller.misc

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.trailrunproject.android.R
import net.daldetra.aputils.log.Logger
import net.daldetra.android.APScreen
import net.daldetra.android.controller.base.BaseController
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.analytics.Analytics
import net.daldetra.aputils.analytics.Screen

class RateAppController : BaseController() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view: View = inflater.inflate(R.layout.controller_rate_app, container, false)
        // The session's app and sport are asserted non-null, so this view cannot be built before
        // the session holds both.
        val appName = AppSession.Session.app!!.title
        val sectionName = AppSession.Session.sport!!.sectionName
        val sportName = AppSession.Session.sport!!.name.toLowerCase()

        // The survey section is hidden, though its button still gets a listener below.
        view.findViewById<View>(R.id.surveyLine).visibility = View.GONE
        view.findViewById<View>(R.id.surveyTitle).visibility = View.GONE
        view.findViewById<View>(R.id.surveyButton).visibility = View.GONE

        view.findViewById<TextView>(R.id.loveTextView).text = view.resources.getString(R.string.feedback_rate_blurb, appName)
        view.findViewById<TextView>(R.id.missingHeaderTextView).text = view.resources.getString(R.string.feedback_dont_see, sportName)
        view.findViewById<TextView>(R.id.missingTextView).text = view.resources.getString(R.string.feedback_dont_see_blurb, appName, sectionName)

        view.findViewById<Button>(R.id.rateButton).setOnClickListener(View.OnClickListener {

            // A bad URL or a failed launch is caught and logged, and the analytics report is then
            // skipped because it follows the launch.
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(AppSession.Session.app!!.googlePlayUrl))
                launchIntent(intent)
                Analytics.reportTappedRateApp()

            } catch (e: Exception) {
                Logger.error(e, "Error launching google play")
            }
        })


        // This reports the survey tap only while the controller has an activity, and it opens
        // nothing.
        view.findViewById<Button>(R.id.surveyButton).setOnClickListener(View.OnClickListener { activity?.let {
            Analytics.reportTappedTakeSurvey()
        } })


        view.findViewById<Button>(R.id.addButton).setOnClickListener {
            // The mapping path is appended to the sport's site URL. Unlike the rate button, a
            // launch failure here is not caught.
            val url = "${AppSession.Session.sport!!.siteUrl}/mapping"
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            launchIntent(browserIntent)
            Analytics.reportTappedAddTrailHelp()
        }

        // This opens the app's feedback URL. As with the add button, failures are not caught.
        view.findViewById<Button>(R.id.feedbackButton).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(AppSession.Session.app!!.feedbackUrl))
            launchIntent(intent)
            Analytics.reportTappedHelpCenter()
        }

        return view
    }

    override val screen: Screen?
            get() = APScreen.RateApp
}
