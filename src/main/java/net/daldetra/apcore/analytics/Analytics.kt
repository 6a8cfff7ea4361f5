/*
 * Forwards user properties, the user id and named app events to the session's analytics instance.
 * Only two events carry parameters: package installs send an id and a title, and wizard saves send
 * an int array of trail ids. Every other event is logged with a null bundle.
 */
package net.daldetra.apcore.analytics

import android.os.Bundle
import net.daldetra.apcore.AppSession
import net.daldetra.aputils.analytics.LocationAuthorization
import net.daldetra.aputils.analytics.LoggedInStatus

/**
 * Every call is a no-op while AppSession.Session.analytics is null, so events sent before it is set are
 * dropped.
 */
object Analytics {
	
	fun setUserPropertyLocationAuthorized(authorization: LocationAuthorization) {
		// Sends the enum constant's name, so renaming a constant changes the value that is
		// reported.
		AppSession.Session.analytics?.setUserProperty("location_authorization", authorization.name)
	}
	
	fun setUserPropertyLoggedInStatus(status: LoggedInStatus) {
		AppSession.Session.analytics?.setUserProperty("logged_in_status", status.name)
	}
	
	fun setUserId(userId: String) {
		AppSession.Session.analytics?.setUserId(userId)
	}
	
	fun reportPackageInstalled(packageId: Int, title: String) {
		// The bundle is built inside let, so nothing is allocated while analytics is absent.
		AppSession.Session.analytics?.let { analytics ->
			val bundle = Bundle()
			bundle.putInt("package_id", packageId)
			bundle.putString("title", title)
			analytics.logEvent("package_installed", bundle)
		}
	}
	
	fun reportStartedRecordingTrack() {
		AppSession.Session.analytics?.logEvent("startedRecordingTrack", null)
	}
	
	fun reportPausedRecordingTrack() {
		AppSession.Session.analytics?.logEvent("pausedRecordingTrack", null)
	}
	
	fun reportResumedRecordingTrack() {
		AppSession.Session.analytics?.logEvent("resumedRecordingTrack", null)
	}
	
	fun reportFinishedRecordingTrack() {
		AppSession.Session.analytics?.logEvent("finishedRecordingTrack", null)
	}
	
	fun reportSavedTrack() {
		AppSession.Session.analytics?.logEvent("savedTrack", null)
	}
	
	fun reportDeletedTrack() {
		AppSession.Session.analytics?.logEvent("deletedTrack", null)
	}
	
	fun reportViewedTrack() {
		AppSession.Session.analytics?.logEvent("viewedTrack", null)
	}
	
	fun reportSavedTrailConditionsFromWizard(trailIds: List<Int>) {
		AppSession.Session.analytics?.let { analytics ->
			val bundle = Bundle()
			// putIntArray takes a primitive IntArray, so the list is converted first. An empty
			// list sends an empty array.
			bundle.putIntArray("trailIds", trailIds.toIntArray())
			analytics.logEvent("savedTrailConditionsFromWizard", bundle)
		}
	}
	
	fun reportClosedTrailConditionWizard() {
		AppSession.Session.analytics?.logEvent("closedTrailConditionWizard", null)
	}
	
	fun reportTappedRateApp() {
		AppSession.Session.analytics?.logEvent("tappedRateApp", null)
	}
	
	fun reportTappedTakeSurvey() {
		AppSession.Session.analytics?.logEvent("tappedTakeSurvey", null)
	}
	
	fun reportTappedHelpCenter() {
		AppSession.Session.analytics?.logEvent("tappedHelpCenter", null)
	}
	
	fun reportTappedAddTrailHelp() {
		AppSession.Session.analytics?.logEvent("tappedAddTrailHelp", null)
	}
}
