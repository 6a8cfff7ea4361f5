package net.daldetra.android.activity

import android.content.Context
import net.daldetra.android.App
import net.daldetra.apcore.AppSettings

/**
 * Base class for initializing app data when the app is first launched or upgraded.
 */
abstract class InitTask(val context: Context, val listener: InitTaskListener) {
    companion object {
        /**
         * In seconds. InstallTask sleeps 2 * 1000 = 2000 ms.
         */
        val DEBUG_SLEEP: Long = 2

        /**
         * Must use the same version number SplashActivity passes to needsUpgrade.
         */
        fun commitInstall() {
            AppSettings.saveInstalledVersion(App.flavorApp, 166)
        }
    }
}
