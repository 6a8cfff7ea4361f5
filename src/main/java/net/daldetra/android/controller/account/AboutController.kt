package net.daldetra.android.controller.account

import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.trailrunproject.android.R
import net.daldetra.android.APScreen
import net.daldetra.android.controller.Events
import net.daldetra.android.controller.base.BaseController
import net.daldetra.android.controller.misc.AboutAppController
import net.daldetra.android.controller.misc.HelpfulTipsController
import net.daldetra.android.controller.misc.RateAppController
import net.daldetra.android.controller.misc.SettingsController
import net.daldetra.apcore.AppSession.Session
import net.daldetra.apcore.utils.APValues
import net.daldetra.aputils.HtmlUtils
import net.daldetra.aputils.analytics.Screen
import net.daldetra.aputils.web.WebPageController
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

class AboutController : BaseController() {

    override val screen: Screen
        get() = APScreen.About

    /**
     * Returns false. AccountController reports this page through reportScreenView when its tab is
     * selected.
     */
    override val reportScreenOnAttach: Boolean
        get() = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val controllerView = inflater.inflate(R.layout.controller_account_about, container, false)

        // Configure the version textview
        val versionTextView = controllerView.findViewById<TextView>(R.id.versionTextView)
        // Fixed timestamp in epoch milliseconds, formatted on the next line in the device's
        // default medium date style.
        val date = Date(1617599878310L)
        val version = "Version 21.14.0 (Build 166) ${DateFormat.getDateInstance(DateFormat.MEDIUM).format(date)}"
        val currentYear = SimpleDateFormat("yyyy").format(Date())
        // The string is HTML: br tags split it into three lines, and the anchor links the display
        // name to the web home URL. Both activity and Session.appValues are force-unwrapped, so
        // this view must be created only while attached to an activity and after appValues is set,
        // or it throws.
        val verText = version + "<br/>${activity!!.resources.getString(R.string.app_copyright_line)} $currentYear" +
            "<br/><a href='${Session.appValues!!.getWebHomeUrl()}'>${Session.appValues!!.getAppNameForDisplay()}</a>"
        versionTextView.text = HtmlUtils.fromHtml(verText)
        // Without LinkMovementMethod the anchor from fromHtml would render, but tapping it would
        // not open the link.
        versionTextView.movementMethod = LinkMovementMethod.getInstance()

        // Configure the button click listeners
        controllerView.findViewById<Button>(R.id.aboutButton).setOnClickListener {
            // A new AboutAppController is built on each tap, so every push shows a fresh instance
            // rather than a reused one.
            EventBus.getDefault().post(Events.PushMainTabModalEvent(
                controller = AboutAppController(),
                backButtonLabel = R.string.about_back_button)
            )
        }
        controllerView.findViewById<Button>(R.id.settingsButton).setOnClickListener {
            EventBus.getDefault().post(Events.PushMainTabModalEvent(
                controller = SettingsController(),
                backButtonLabel = R.string.about_back_button)
            )
        }
        controllerView.findViewById<Button>(R.id.appFeedbackButton).setOnClickListener {
            EventBus.getDefault().post(Events.PushMainTabModalEvent(
                controller = RateAppController(),
                backButtonLabel = R.string.about_back_button
            ))
        }
        controllerView.findViewById<Button>(R.id.helpfulTipsButton).setOnClickListener {
            EventBus.getDefault().post(Events.PushMainTabModalEvent(
                controller = HelpfulTipsController(),
                backButtonLabel = R.string.about_back_button)
            )
        }

        //
        // Configure the Terms of Use Button
        //
        val termsButton = controllerView.findViewById<Button>(R.id.termsButton)
        // The label text comes from APValues, resolved with the button's context, rather than from
        // the layout.
        termsButton.text = APValues.instance.getTermsOfUseLinkText(termsButton.context)
        // activity?.let skips the push when the controller has no activity, since the URL is read
        // from its resources.
        termsButton.setOnClickListener { activity?.let { pushController(WebPageController(it.getString(R.string.terms_of_use_url))) } }

        // Configure the Privacy Policy Button
        val ppButton = controllerView.findViewById<Button>(R.id.privacyButton)
        ppButton.text = APValues.instance.getPrivacyPolicyLinkText(ppButton.context)
        ppButton.setOnClickListener { activity?.let { pushController(WebPageController(it.getString(R.string.privacy_policy_url))) } }

        return controllerView
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // Registered only while attached, so goToRateApp fires only while this page is attached to
        // a window. onDetach unregisters before calling super.
        EventBus.getDefault().register(this)
    }

    override fun onDetach(view: View) {
        EventBus.getDefault().unregister(this)
        super.onDetach(view)
    }

    /**
     * Runs on the main thread and relays the request as the same modal push the feedback button
     * makes. AccountController also handles GoToRateAppEvent, by paging to this About page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun goToRateApp(event: Events.GoToRateAppEvent) {
        // Actually kick it over to the main tab
        EventBus.getDefault().post(
            Events.PushMainTabModalEvent(
                controller = RateAppController(),
                backButtonLabel = R.string.about_back_button)
        )
    }
}
