/*
 * Session holds process-wide state that start fills in. Until start runs, context, app, sport,
 * apiClient and analytics are all null. The outer functions compare the build number stored in
 * AppSettings with the current one, and a missing number counts as 0.
 */
package net.daldetra.apcore

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics
import net.daldetra.apcore.utils.APValues
import net.daldetra.aputils.App
import net.daldetra.aputils.Sport
import net.daldetra.aputils.api.BaseApi

/**
 * The app's session: which app and sport run, its context, API client and analytics.
 */
object AppSession {

    /**
     * True until an install has been committed (no build number stored yet).
     */
    fun isFreshInstall(context: Context): Boolean = (AppSettings.getInstalledBuildNum(context) ?: 0) == 0

    /**
     * For example, a stored 40 against 42 gives true, and a fresh install (0) is true for any
     * positive build.
     */
    fun needsUpgrade(context: Context, buildNumber: Int): Boolean =
        (AppSettings.getInstalledBuildNum(context) ?: 0) < buildNumber

    object Session : AppConfig {
        var context: Context? = null
            private set
        override var app: App? = null
            private set
        val sport: Sport?
            get() = app?.defaultSport
        var apiClient: BaseApi? = null
        var analytics: FirebaseAnalytics? = null
        val appValues: APValues?
            get() = APValues.instance

        /**
         * Package files are installed with the line format of installer 2.
         */
        val installerVersion = 2

        fun start(context: Context, app: App) {
            // Keeps the application context rather than the one passed in, so the singleton does
            // not hold on to an activity.
            this.context = context.applicationContext
            this.app = app
            apiClient = BaseApi(context)
            analytics = FirebaseAnalytics.getInstance(context)
        }
    }
}
