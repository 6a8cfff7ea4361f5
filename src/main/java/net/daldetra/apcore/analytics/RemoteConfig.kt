/*
 * Caches legal links read from the session API client's remote config. fetchRemoteConfig parses
 * them once, and later calls return at once unless force is true.
 */
package net.daldetra.apcore.analytics

import net.daldetra.apcore.AppSession

/**
 * Remote config values, fetched from the API server; until a fetch succeeds every value is null and
 * callers use the app's own resources.
 */
object RemoteConfig {
    class LegalLinks(val termsOfUse: String?, val privacyPolicy: String?)

    private var legalLinks = LegalLinks(null, null)
    private var fetched = false

    fun fetchRemoteConfig(force: Boolean) {
        if (fetched && !force) return
        // With no API client or no remote config, fetched stays false, so the next call tries
        // again.
        val config = AppSession.Session.apiClient?.remoteConfig ?: return
        // If the config has no legalLinks object, the previous links are kept and the fetch still
        // counts as done.
        config.optJSONObject("legalLinks")?.let {
            legalLinks = LegalLinks(it.optString("termsOfUse", null), it.optString("privacyPolicy", null))
        }
        fetched = true
    }

    fun getLegalLinks() = legalLinks
}
