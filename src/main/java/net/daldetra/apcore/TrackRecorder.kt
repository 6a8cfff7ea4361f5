/*
 * Records GPS fixes into a tracker realm and keeps the pinned trail id in the app's preferences.
 * restore builds a Google API client and connects it, and onConnected then registers for fused
 * location updates. Each fix is filtered by isDesirableLocation and isBetterLocation and appended
 * to the Active TrackRecord. Every track change goes through performWithCurrentTrack, which opens
 * the tracker realm, runs one callback in a transaction, commits and closes. lastLocation and
 * updatingLocation are state shared across these callbacks. saveTrack copies the track into the
 * data realm and clears both recorder realms; shutdown pauses the track, removes updates and
 * disconnects.
 */
package net.daldetra.apcore

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.os.Bundle
import timber.log.Timber
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.kotlin.where
import net.daldetra.apcore.models.RecordingStatus
import net.daldetra.apcore.models.TrackRecord
import net.daldetra.apcore.models.addLocation
import net.daldetra.apcore.models.beginSegment
import net.daldetra.apcore.models.endSegment
import net.daldetra.apcore.models.status
import org.greenrobot.eventbus.EventBus

object TrackRecorder : GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * The last fix written to a track, and the reference the next fix is filtered against; it
     * stays null until a fix is written.
     */
    var lastLocation: Location? = null
    /**
     * Raise this together with LoggerMigration whenever the logger schema changes.
     */
    private val loggerSchemaVersion = 1L
    /**
     * Created by restore and set to null by shutdown; the update methods do nothing while it is
     * null.
     */
    private var googleApiClient: GoogleApiClient? = null

    private val stateKey = "RideModeManager.State"

    // Preference key of the pinned trail id
    private val PINNED_ID_KEY = "net.daldetra.PinnedTrailId"
    private val MIN_TIME_BETWEEN_POINTS = 1500L // Milliseconds
    private val MIN_DISTANCE_BETWEEN_POINTS = 3f // meters

    /**
     * A colour resource id; only the field is shown here.
     */
    var pinnedColor = R.color.green

    var state: RideModeState = RideModeState.HOME

    /**
     * True while this object is registered for fused location updates.
     */
    var updatingLocation = false

    /**
     * The same preferences file that AppSettings uses; null until the session context is set.
     */
    private val prefs: SharedPreferences? get() {
        AppSession.Session.context?.let {
            return it.getSharedPreferences(AppSettings.prefsName, Context.MODE_PRIVATE)
        }

        return null
    }

    /**
     * The logger realm has its own file, schema version and module, so clear can wipe it without
     * touching the data realm.
     */
    private fun getLoggerRealmConfiguration(): RealmConfiguration {
        return RealmConfiguration.Builder()
            .name("logger.realm")
            .schemaVersion(loggerSchemaVersion)
            .migration(LoggerMigration)
            .modules(LoggerRealmSchema())
            .build()
    }

    private fun getLoggerRealm(): Realm {
        return Realm.getInstance(getLoggerRealmConfiguration())
    }

    private fun getTrackerRealm(): Realm {
        return getTrackerRealm(AppSession.Session)
    }

    // --
    // Pinned Trails 
    // --

    var pinnedTrailId: Int?
        get() {
            // A stored 0 is the "no pin" marker, so a trail id of 0 reads back as null, and so
            // does a missing key or a null prefs.
            val v = prefs?.getInt(PINNED_ID_KEY, 0)

            return if (v == 0) null else v
        }
        set(value) {
            val ed = prefs?.edit()

            if (value == null) {
                ed?.remove(PINNED_ID_KEY)
            }
            else {
                ed?.putInt(PINNED_ID_KEY, value)
            }

            // The commit is synchronous, so listeners of the event below read the new value.
            // Without prefs nothing is stored, but the event is still posted.
            ed?.commit()

            EventBus.getDefault().post(PinnedTrailEvent(value))
        }

    // Keep track of last trail pin, if any
    fun pinTrail(trailId: Int) {
        pinnedTrailId = trailId
    }

    fun unPin() {
        pinnedTrailId = null
    }

    // --
    // Public methods to clear logger realm and tracker realm
    // --

    fun clear() {
        // Each realm is emptied in its own transaction and closed by use, which also deletes any
        // unfinished TrackRecord.
        getLoggerRealm().use {
            it.beginTransaction()
            it.deleteAll()
            it.commitTransaction()
        }

        getTrackerRealm().use {
            it.beginTransaction()
            it.deleteAll()
            it.commitTransaction()
        }
    }

    /**
     * Only the first TrackRecord is used, so at most one track is expected. Both callbacks run
     * inside one open transaction on this realm and must not begin another.
     */
    fun performWithCurrentTrack(withTrack: (Realm, TrackRecord) -> Unit,
                                withoutTrack: (Realm) -> Unit) {
        getTrackerRealm().use {
            // The lookup happens before the transaction begins; an empty realm returns null, which
            // selects withoutTrack.
            val trackRecord = it.where<TrackRecord>().findFirst()

            it.beginTransaction()

            if (trackRecord != null) {
                withTrack(it, trackRecord)
            }
            else {
                withoutTrack(it)
            }

            it.commitTransaction()
        }
    }

    // --
    // Public methods to control tracking
    // --

    // Resumes the current track, or starts a new one
    fun restore(context: Context) {
        // Each call builds a fresh client that uses this object as both its connection and failure
        // listener.
        googleApiClient = GoogleApiClient.Builder(context)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build()

        // Connecting is asynchronous. Updates start in onConnected.
        googleApiClient?.connect()

        // In both branches the track becomes Active and opens a new segment; without a track, the
        // new record is copied into the realm.
        performWithCurrentTrack(
            withTrack =  {
                _, track -> track.status = RecordingStatus.Active
                            track.beginSegment()
                        },
            withoutTrack = {
                val newTrack = TrackRecord()
                newTrack.status = RecordingStatus.Active
                newTrack.beginSegment()
                it.copyToRealm(newTrack)
            })
    }

    fun pauseTrack() {
        // Ends the open segment of an existing track; with no track, it does nothing.
        performWithCurrentTrack(
            withTrack =  { _, track ->
                track.status = RecordingStatus.Paused
                track.endSegment()
            },
            withoutTrack = {}
        )
    }

    fun finishTrack() {
        // Stays true when there is no track or the first segment has no points, for example when
        // stopped before any fix; both recorder realms are then wiped.
        var doClear = true

        // The callback runs synchronously, so doClear is set before the check below. Only the
        // first segment's points count.
        performWithCurrentTrack(
            withTrack = {_, track ->
                val points = track.segments?.firstOrNull()?.points

                if (points != null && points.isNotEmpty()) {
                    track.status = RecordingStatus.Finished
                    doClear = false
                }
            },
            withoutTrack = {
            }
        )

        // Clear when there was nothing recorded to finish
        if (doClear) clear()
    }

    // Copies the current recorded track over to the data realm
    fun saveTrack(title: String): net.daldetra.aputils.utils.Location? {
        // Stays null when there is no track.
        var firstLatLon: net.daldetra.aputils.utils.Location? = null

        performWithCurrentTrack(
            withTrack = { _, track ->
                track.title = title

                val firstPoint = track.segments?.first()?.points?.first()

                if (firstPoint != null) {
                    // The coordinates are copied now, so the result stays valid after clear()
                    // deletes the track.
                    firstLatLon = object : net.daldetra.aputils.utils.Location {
                        override val x: Int = firstPoint.x
                        override val y: Int = firstPoint.y
                    }
                }

                getDataRealm(AppSession.Session).use {
                    // This transaction is on the data realm, a different file, so it can run
                    // inside the tracker realm's open transaction.
                    it.beginTransaction()
                    val userTrack = TrackRecordMapper.toTrack(track)
                    it.copyToRealm(userTrack)
                    it.commitTransaction()
                }
            },
            withoutTrack = {}
        )

        // The recorder returns to HOME whether or not a track was saved.
        state = RideModeState.HOME

        // Runs after the tracker transaction has committed, because clear begins its own
        // transactions.
        clear()

        return firstLatLon
    }

    fun shutdown() {
        // The track is paused first so its open segment is ended. Updates are removed while the
        // client is still connected.
        pauseTrack()
        stopLocationUpdates()
        googleApiClient?.disconnect()
        googleApiClient = null
    }

    /**
     * After a suspension, stopLocationUpdates has reset the flag, so this registers again.
     */
    override fun onConnected(info: Bundle?) {
        startLocationUpdates()
    }

    override fun onConnectionSuspended(info: Int) {
        stopLocationUpdates()
    }

    override fun onConnectionFailed(result: ConnectionResult) {
        Timber.i("Api client connection failed: $result")

        // With no location updates, an Active track is paused.
        pauseTrack()
    }

    //--
    // Location Services interface methods
    //--

    override fun onLocationChanged(location: Location?) {
        Timber.d("Location updated to: $location")

        // The first fix is stored with no filtering, but only on an Active track. lastLocation is
        // set only when a point is written, so fixes taken while paused keep this branch live.
        if (location != null && lastLocation == null) {
            performWithCurrentTrack(
                withTrack = { _, track ->
                                if(track.status == RecordingStatus.Active) {
                                    track.addLocation(location)
                                    lastLocation = location
                                }
                            },
                withoutTrack = {})
        }
        else if (location != null && isDesirableLocation(location, lastLocation)) {
            // A fix must pass both filters: spacing and accuracy, then the 10 s comparison against
            // the last stored point.
            if (isBetterLocation(location, lastLocation, 10000) && lastLocation != null) {
                performWithCurrentTrack(
                    withTrack = { _, track ->
                        if(track.status == RecordingStatus.Active) {
                            track.addLocation(location)
                            lastLocation = location
                        }
                    },
                    withoutTrack = {})
            }
        }
    }

    //--
    // Location Services control methods
    //--

    private fun startLocationUpdates() {
        googleApiClient?.let {
            if (it.isConnected() && !updatingLocation) {
                // Asks for high accuracy every 3 s, and at most every 100 ms; the 1.5 s minimum
                // spacing thins the denser fixes.
                val locationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(3000)
                    .setFastestInterval(100)

                try {
                    LocationServices.FusedLocationApi.requestLocationUpdates(it, locationRequest, this)
                    // This is set only on success, so a later onConnected can register again. The
                    // guard above prevents a second registration.
                    updatingLocation = true
                } catch (e: Exception) {
                    // A failure, for example a missing location permission, is only logged, and
                    // updatingLocation stays false.
                    Timber.e(e, "Authorization not provided for Location Services.")
                }
            }
        }
    }

    private fun stopLocationUpdates() {
        googleApiClient?.let {
            if (it.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(it, this)
            }
        }

        // The flag is reset even when the client is not connected, so the next connection
        // registers again.
        updatingLocation = false
    }

    // --
    // Location filtering methods
    // --

    private fun isDesirableLocation(
        location: Location,
        currentBestLocation: Location?
    ): Boolean {
        // A new location is always better than no location
        if (currentBestLocation == null) {
            return true
        }

        // A negative interval (older fix) is below the minimum and is rejected. For example, a fix
        // 5 s later with 15 m accuracy is rejected, while one 15 s later with 15 m accuracy passes
        // if it moved at least 3 m.
        var timeInterval = location.time - currentBestLocation.time

        // Ignore location updates that occurs within 1.5 seconds
        if (timeInterval < MIN_TIME_BETWEEN_POINTS) {
            return false
        }

        // Don't take poor location fixes in 10 seconds time span
        if (timeInterval < 10000 && location.accuracy > 10) {
            return false
        }

        // Don't take inaccurate fixes in 30 seconds time span
        if (timeInterval < 30000 && location.accuracy > 20) {
            return false
        }

        // Ignore location updates shorter then defined metres apart
        return location.distanceTo(currentBestLocation) >= MIN_DISTANCE_BETWEEN_POINTS
    }

    /** Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    private fun isBetterLocation(
        location: Location,
        currentBestLocation: Location?,
        timeInterval: Long
    ): Boolean {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true
        }

        // Check whether the new location fix is newer or older
        val timeDelta = location.time - currentBestLocation.time
        // With the 10 s window, a fix 3 s newer at 8 m against 5 m is less accurate by 3. It still
        // wins through the same-provider clause, unless it is worse by more than 200 m.
        val isSignificantlyNewer = timeDelta > timeInterval
        val isSignificantlyOlder = timeDelta < -timeInterval
        val isNewer = timeDelta > 0

        // If it's outside the given time window, the newer one wins
        if (isSignificantlyNewer) {
            return true
        } else if (isSignificantlyOlder) {
            return false
        }

        // Check whether the new location fix is more or less accurate
        val accuracyDelta = location.accuracy - currentBestLocation.accuracy

        // Accuracy is a radius in metres, so a larger value is worse.
        val isLessAccurate = accuracyDelta > 0f
        val isMoreAccurate = accuracyDelta < 0f
        // && binds tighter than ||, so the result is true in three cases: the fix is newer and no
        // less accurate; it is newer, worse by at most 200 m, and from the same provider; or it is
        // more accurate at any age inside the window.
        val isSignificantlyLessAccurate = accuracyDelta > 200

        // Check if the old and new location are from the same provider
        val isFromSameProvider = isSameProvider(
            location.provider,
            currentBestLocation.provider
        )

        // Determine location quality using a combination of timeliness and accuracy
        return isNewer && !isLessAccurate || isNewer && !isSignificantlyLessAccurate && isFromSameProvider || isMoreAccurate
    }

    /** Checks whether two providers are the same  */
    private fun isSameProvider(provider1: String?, provider2: String?): Boolean {
        // Two null providers count as the same.
        if (provider1 == null) {
            return provider2 == null
        }
        return provider1 == provider2
    }
}
