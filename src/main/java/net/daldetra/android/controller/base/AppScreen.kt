package net.daldetra.android.controller.base

import android.app.Activity
import timber.log.Timber
import net.daldetra.apcore.analytics.reportScreen
import net.daldetra.aputils.analytics.Screen

/**
 * An interface implemented by controllers that support reporting screen views for an activity.

 * @see reportScreenView
 */
interface AppScreen {

    val screen: Screen?

    /**
     * Report a screen view for a controller with an associated screen
     */
    fun reportScreenView(activity: Activity?) {
        // A null screen reports nothing, and the warning below is logged instead.
        screen?.let { reportScreen(it, activity) }
        if (screen == null) {
            Timber.d("WARNING: Reporting null screen")
        }
    }
}
