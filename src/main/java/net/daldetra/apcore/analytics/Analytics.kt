package net.daldetra.apcore.analytics

import android.os.Bundle
import net.daldetra.apcore.App2
import net.daldetra.aputils.analytics.LocationAuthorization
import net.daldetra.aputils.analytics.LoggedInStatus

/**
 * Every call is a no-op while App2.Session.analytics is null, so events sent before it is set are
 * dropped.
 */
object Analytics {
	
	/**
	 * Sends the enum constant's name, so renaming a LocationAuthorization constant changes the
	 * reported value.
	 */
	fun setUserPropertyLocationAuthorized(authorization: LocationAuthorization) {
		App2.Session.analytics?.setUserProperty("location_authorization", authorization.name)
	}
	
	fun setUserPropertyLoggedInStatus(status: LoggedInStatus) {
		App2.Session.analytics?.setUserProperty("logged_in_status", status.name)
	}
	
	fun setUserId(userId: String) {
		App2.Session.analytics?.setUserId(userId)
	}
	
	fun reportPackageInstalled(packageId: Int, title: String) {
		App2.Session.analytics?.let { analytics ->
			val bundle = Bundle()
			bundle.putInt("package_id", packageId)
			bundle.putString("title", title)
			analytics.logEvent("package_installed", bundle)
		}
	}
	
	fun reportStartedRecordingTrack() {
		App2.Session.analytics?.logEvent("startedRecordingTrack", null)
	}
	
	fun reportPausedRecordingTrack() {
		App2.Session.analytics?.logEvent("pausedRecordingTrack", null)
	}
	
	fun reportResumedRecordingTrack() {
		App2.Session.analytics?.logEvent("resumedRecordingTrack", null)
	}
	
	fun reportFinishedRecordingTrack() {
		App2.Session.analytics?.logEvent("finishedRecordingTrack", null)
	}
	
	fun reportSavedTrack() {
		App2.Session.analytics?.logEvent("savedTrack", null)
	}
	
	fun reportDeletedTrack() {
		App2.Session.analytics?.logEvent("deletedTrack", null)
	}
	
	fun reportViewedTrack() {
		App2.Session.analytics?.logEvent("viewedTrack", null)
	}
	
	fun reportSavedTrailConditionsFromWizard(trailIds: List<Int>) {
		App2.Session.analytics?.let { analytics ->
			val bundle = Bundle()
			// Ids go as an int array; an empty list sends an empty array, not a missing key.
			bundle.putIntArray("trailIds", trailIds.toIntArray())
			analytics.logEvent("savedTrailConditionsFromWizard", bundle)
		}
	}
	
	fun reportClosedTrailConditionWizard() {
		App2.Session.analytics?.logEvent("closedTrailConditionWizard", null)
	}
	
	fun reportTappedRateApp() {
		App2.Session.analytics?.logEvent("tappedRateApp", null)
	}
	
	fun reportTappedTakeSurvey() {
		App2.Session.analytics?.logEvent("tappedTakeSurvey", null)
	}
	
	fun reportTappedHelpCenter() {
		App2.Session.analytics?.logEvent("tappedHelpCenter", null)
	}
	
	fun reportTappedAddTrailHelp() {
		App2.Session.analytics?.logEvent("tappedAddTrailHelp", null)
	}
}
