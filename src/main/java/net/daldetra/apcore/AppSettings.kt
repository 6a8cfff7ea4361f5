/*
 * Reads and writes app flags in one private SharedPreferences file, reached through the session
 * context. prefs is null until AppSession.Session.start has stored that context; until then every
 * getter returns its default and every setter does nothing. Every write uses commit, which is
 * synchronous, so a read that follows sees the new value.
 */
package net.daldetra.apcore

import android.content.Context
import android.content.SharedPreferences
import net.daldetra.aputils.App
import net.daldetra.aputils.BaseUserSettings

/**
 * The app's preferences; read statically, as AppSettings.x.
 */
class AppSettings {
    companion object : BaseUserSettings() {
        const val prefsName = "net.daldetra.AppSettings"
        private const val onboardingCompleteKey = "ONBOARDING_COMPLETE"
        private const val appFirstLaunchKey = "APP_FIRST_LAUNCH"
        private const val showRecordTipKey = "SHOW_RECORD_TIP"
        private const val lastCompactTimeKey = "LAST_COMPACT_TIME"

        override val prefs: SharedPreferences?
            get() = AppSession.Session.context?.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

        /**
         * The build number key is the same whatever context is passed.
         */
        override fun getBuildNumKey(context: Context): String = "INSTALLED_BUILD_NUM"

        fun saveInstalledVersion(app: App, buildNumber: Int) {
            // Requires the session to be started; otherwise the !! throws.
            setInstalledBuildNum(AppSession.Session.context!!, buildNumber)
        }

        /**
         * Onboarding shows when the flag was never stored, and also when prefs is null.
         */
        fun shouldShowOnboarding(): Boolean = prefs?.getBoolean(onboardingCompleteKey, false) != true

        fun setOnboardingComplete() {
            prefs?.edit()?.putBoolean(onboardingCompleteKey, true)?.commit()
        }

        /**
         * The launch flag counts as first until it is set to false.
         */
        fun isAppFirstLaunch(): Boolean = prefs?.getBoolean(appFirstLaunchKey, true) ?: true

        fun setAppFirstLaunch(firstLaunch: Boolean) {
            prefs?.edit()?.putBoolean(appFirstLaunchKey, firstLaunch)?.commit()
        }

        var showRecordTip: Boolean
            get() = prefs?.getBoolean(showRecordTipKey, true) ?: true
            set(value) {
                prefs?.edit()?.putBoolean(showRecordTipKey, value)?.commit()
            }

        /**
         * Null when no user is logged in or the API client has not been created.
         */
        val trackUploadUrl: String?
            get() = loggedInUser?.let { AppSession.Session.apiClient?.trackUploadUrl(it) }

        var lastCompactTime: Long
            get() = prefs?.getLong(lastCompactTimeKey, 0) ?: 0
            set(value) {
                prefs?.edit()?.putLong(lastCompactTimeKey, value)?.commit()
            }

        // Trail names along the lines on the map.
        fun mapLabelsEnabled(): Boolean = prefs?.getBoolean("MAP_LABELS_ENABLED", true) ?: true

        val photosAllowed: Boolean
            get() = prefs?.getBoolean("PHOTOS_ALLOWED", true) ?: true

        fun showRaces(): Boolean = prefs?.getBoolean("SHOW_RACES", false) ?: false
    }
}
