package net.daldetra.android.activity

import android.content.Context
import kotlinx.coroutines.runBlocking
import net.daldetra.android.App
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.AppSettings
import net.daldetra.aputils.search.SynonymManager

/**
 * Base class for initializing app data when the app is first launched or upgraded.
 */
abstract class InitTask(val context: Context, val listener: InitTaskListener) {
    fun sleepSeconds(): Long = DEBUG_SLEEP

    /**
     * Loads the search synonyms, so the first search after an upgrade has them.
     */
    fun prepareSearch() {
        AppSession.Session.apiClient?.let { apiClient ->
            runBlocking { SynonymManager(context, apiClient).expandSynonyms(listOf("mt")) }
        }
    }

    companion object {
        /**
         * In seconds. InstallTask sleeps 2 * 1000 = 2000 ms.
         */
        val DEBUG_SLEEP: Long = 2

        /**
         * Must use the same version number SplashActivity passes to needsUpgrade.
         */
        fun commitInstall() {
            AppSettings.saveInstalledVersion(App.sharedApp.app, 166)
        }
    }
}
