/*
 * Specialises the shared terms-agreement screen. On agreement it records the current build version
 * as the agreed terms version before invoking the caller's callback. It reports a screen view on
 * each attach and supplies the terms and privacy link texts from app values.
 */
package net.daldetra.android.controller.onboarding

import android.content.Context
import android.os.Bundle
import android.view.View
import com.trailrunproject.android.BuildConfig
import net.daldetra.android.APScreen
import net.daldetra.android.controller.base.AppScreen
import net.daldetra.apcore.AppSettings
import net.daldetra.apcore.utils.APValues
import net.daldetra.aputils.analytics.Screen
import net.daldetra.aputils.onboarding.TermsAgreeController

class APTermsAgreeController(
        appName: String,
        agreeCallback: () -> Unit,
        detachCallback: (() -> Unit)? = null,
        savedInstanceState: Bundle? = null) :

        TermsAgreeController(appName, { AppSettings.termsAgreedInVersion = BuildConfig.VERSION_NAME; agreeCallback() }, detachCallback, savedInstanceState), AppScreen {

    // This restores from saved state with an empty app name and a no-op callback. Agreeing still
    // records the version.
    constructor(savedInstanceState: Bundle?) : this("", { }, null, savedInstanceState)

    override fun onAttach(view: View) {
        super.onAttach(view)
        reportScreenView(activity)
    }

    override fun getTermsOfUseLinkText(context: Context): String {
        return APValues.instance.getTermsOfUseLinkText(context)
    }

    override fun getPrivacyPolicyLinkText(context: Context): String {
        return APValues.instance.getPrivacyPolicyLinkText(context)
    }

    override val screen: Screen?
        get() = APScreen.PrivacyPolicy
}
