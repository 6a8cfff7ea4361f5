/*
 * Supplies the display text for the legal links, the web home URL and the app name. Each value
 * comes from remote config or the current session. When that value is null, the text falls back to
 * a bundled string resource or an empty string.
 */
package net.daldetra.apcore.utils

import android.content.Context
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.analytics.RemoteConfig
import net.daldetra.aputils.R

class APValues {
    companion object {
        /**
         * One shared instance, created on first access.
         */
        val instance by lazy { APValues() }
    }

    /**
     * Link text from RemoteConfig wins; the bundled string is used only when it is null.
     */
    fun getTermsOfUseLinkText(context: Context): String {
        val legal = RemoteConfig.getLegalLinks().termsOfUse
        if (legal != null)
            return legal
        return context.getString(R.string.terms_agree_terms_of_use_link_text)
    }

    /**
     * Uses the same rule as the terms text: the remote value if it is non-null, otherwise the
     * bundled string.
     */
    fun getPrivacyPolicyLinkText(context: Context): String {
        val legal = RemoteConfig.getLegalLinks().privacyPolicy
        if (legal != null)
            return legal
        return context.getString(R.string.terms_agree_privacy_policy_link_text)
    }

    /**
     * Returns an empty string when there is no sport in the session or the sport has no site URL.
     */
    fun getWebHomeUrl(): String = AppSession.Session.sport?.siteUrl ?: ""

    fun getAppNameForDisplay(): String = AppSession.Session.app?.title ?: ""
}
