/*
 * Reports a screen view to analytics after refreshing the connection_type user property from the
 * session context.
 */
package net.daldetra.apcore.analytics

import android.app.Activity
import net.daldetra.aputils.log.Logger
import net.daldetra.apcore.AppSession
import net.daldetra.aputils.analytics.Screen
import net.daldetra.aputils.connectivity.getConnectionType

/**
 * On a top-level function this locks the file's class, so concurrent reports run one at a time.
 */
@Synchronized
fun Screen.report(activity: Activity?) {
	AppSession.Session.analytics?.let { analytics ->
		AppSession.Session.context?.let { context ->
			try {
				analytics.setUserProperty("connection_type", getConnectionType(context).name)
			}
			catch (ex: Exception) {
				Logger.error(ex, "Error getting connection type")
			}
		}
		if (activity != null) {
			analytics.setCurrentScreen(activity, this.screenName, null)
			Logger.info("Reporting screen=${this.screenName}")
		}
		else {
			Logger.warn("Not reporting screen=${this.screenName} because activity is null")
		}
	}
	?: Logger.warn("Not reporting screen=${this.screenName} because FA is null")
}
