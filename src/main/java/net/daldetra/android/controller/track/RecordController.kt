/*
 * Drives the record tab, a map screen where the user starts, pauses, resumes, finishes, saves or
 * deletes a GPS track. onCreateView binds the views and prepares styling, labels and location
 * clients. Once the map is ready, onAttach subscribes to the tracker Realm's TrackRecord results.
 * Each emission sets the controls through updateMode, syncs the chronometer and stats, and redraws
 * the track polylines and start markers. Button handlers start or stop TrackerService or call
 * TrackRecorder; apart from the save form being hidden directly, the control mode changes only
 * through those emissions. The resetElapsedTimeChronometer and promptedToLogin flags carry state
 * from handlers to later emissions and to the login event, and the subscription and EventBus
 * registration last from onAttach to onDetach.
 */
package net.daldetra.android.controller.track

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.SystemClock
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Chronometer
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.trailrunproject.android.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.realm.Realm
import net.daldetra.android.APScreen
import net.daldetra.android.activity.MainActivity
import net.daldetra.android.controller.Events
import net.daldetra.android.controller.base.BaseController
import net.daldetra.android.controller.base.LoginRequiredDialogController
import net.daldetra.android.controller.base.showError
import net.daldetra.android.controller.trail.TrailDetailController
import net.daldetra.android.controller.trail.TrailsNearController
import net.daldetra.android.widget.MapFollowButton
import net.daldetra.android.widget.TwoStateButton
import net.daldetra.android.safeDispose
import net.daldetra.apcore.TrackerService
import net.daldetra.apcore.TrackerLocationManager as LocationManager
import net.daldetra.apcore.TrackRecorder
import net.daldetra.apcore.TrackerNotificationManager
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.AppSettings
import net.daldetra.apcore.analytics.Analytics
import net.daldetra.apcore.getDataRealm
import net.daldetra.apcore.getTrackerRealm
import net.daldetra.apcore.models.RecordingStatus
import net.daldetra.apcore.models.TrackRecord
import net.daldetra.apcore.models.computedAscentDescent
import net.daldetra.apcore.models.duration
import net.daldetra.apcore.models.status
import net.daldetra.apcore.ui.view.MapScaleView
import net.daldetra.apcore.utils.Numbers
import net.daldetra.aputils.HtmlUtils
import net.daldetra.aputils.MeasurementFormatter
import net.daldetra.aputils.analytics.Screen
import net.daldetra.aputils.utils.MapUtils
import net.daldetra.aputils.utils.convertDpToPixel
import net.daldetra.aputils.map.MapBaseLayer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.charmas.android.reactivelocation2.ReactiveLocationProvider
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * Controller for recording a track on a map
 */
class RecordController : BaseController() {

    /**
     * Set only when checkLoginBeforeStart pushes the login dialog. handleLoggedIn starts recording
     * only while this is true and then clears it, so a login made elsewhere in the app does not
     * start a track.
     */
    private var promptedToLogin: Boolean = false
    /**
     * While true, the next TrackRecord emission re-bases the chronometer from the stored track
     * duration, starts it and clears the flag. Start, resume and view-state restore set it again
     * so the clock re-syncs with the recorded duration.
     */
    private var resetElapsedTimeChronometer = true

    /**
     * Base layer for the satellite toggle. It starts as Terrain, and each tap flips it between
     * Terrain and Satellite.
     */
    private var mapBaseLayer = MapBaseLayer.Terrain

    private lateinit var mapView: MapView
    private lateinit var recordStatsLayout: ConstraintLayout

    private lateinit var elapsedTimeChronometer: Chronometer
    private lateinit var distanceTextView: TextView
    private lateinit var elevationGainTextView: TextView
    private lateinit var followingButton: MapFollowButton
    private lateinit var satelliteButton: TwoStateButton

    private lateinit var recordTipLayout: LinearLayout
    private lateinit var recordTipHeadTextView: AppCompatTextView
    private lateinit var recordTipBlurbTextView: AppCompatTextView

    private lateinit var startButton: ImageButton
    private lateinit var pauseButton: ImageButton
    private lateinit var resumeButton: ImageButton
    private lateinit var finishButton: ImageButton

    private lateinit var saveLayout: LinearLayout
    private lateinit var trackNameEditText: AppCompatEditText
    private lateinit var saveBlurbTextView: AppCompatTextView
    private lateinit var saveButton: AppCompatButton
    private lateinit var deleteButton: AppCompatButton
    private lateinit var mapScaleView: MapScaleView

    private lateinit var locationManager: LocationManager
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Holds the latest follow-button location request. The success, error and completion callbacks
     * each dispose it.
     */
    var locationDisposable: Disposable? = null

    /**
     * Opened in onAttach and closed in onDetach.
     */
    private var trackerRealm: Realm? = null
    /**
     * Subscription to the TrackRecord results, created once the map is ready and disposed in
     * onDetach.
     */
    private var trackerDisposable: Disposable? = null
    private val lengthFormatter: MeasurementFormatter = Numbers.lengthFormatter
    private val elevationFormatter: MeasurementFormatter = Numbers.elevationFormatter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_record, container, false)

        mapView = view.findViewById(R.id.mapView)
        // A null bundle starts the map without restored state. The MapView lifecycle continues
        // with onResume and onPause in attach and detach, and onDestroy in onDestroyView.
        mapView.onCreate(null)

        recordStatsLayout = view.findViewById(R.id.recordStatsLayout)
        elapsedTimeChronometer = view.findViewById(R.id.elapsedTimeChronometer)
        distanceTextView = view.findViewById(R.id.distanceTextView)
        elevationGainTextView = view.findViewById(R.id.elevationGainTextView)
        followingButton = view.findViewById(R.id.mapFollowButton)

        recordTipLayout = view.findViewById(R.id.recordTipLayout)
        recordTipHeadTextView = view.findViewById(R.id.recordTipHeadTextView)
        recordTipBlurbTextView = view.findViewById(R.id.recordTipBlurbTextView)

        startButton = view.findViewById(R.id.startButton)
        pauseButton = view.findViewById(R.id.pauseButton)
        resumeButton = view.findViewById(R.id.resumeButton)
        finishButton = view.findViewById(R.id.finishButton)
        mapScaleView = view.findViewById(R.id.recordMapScaleView)

        saveLayout = view.findViewById(R.id.saveLayout)
        trackNameEditText = view.findViewById(R.id.trackNameEditText)
        saveBlurbTextView = view.findViewById(R.id.saveBlurbTextView)
        saveButton = view.findViewById(R.id.saveButton)
        deleteButton = view.findViewById(R.id.deleteButton)

        // Stats stay hidden and the clock idle at base 0 until a track emission says otherwise.
        recordStatsLayout.visibility = View.GONE
        elapsedTimeChronometer.stop()
        elapsedTimeChronometer.base = 0

        // This passes a color resource ID, not a resolved color value.
        TrackerNotificationManager.notificationAccentColor = R.color.colorPrimary
        // initMapFollowButton reads mapView, so it must run after mapView is bound above.
        initMapFollowButton(followingButton)
        satelliteButton = initSatelliteButton(view)

        // Click listeners
        startButton.setOnClickListener { startClicked() }
        pauseButton.setOnClickListener { pauseClicked() }
        resumeButton.setOnClickListener { resumeClicked() }
        finishButton.setOnClickListener { finishClicked() }
        saveButton.setOnClickListener { saveClicked() }
        // Delete clears the recorder and hides the save form directly, without waiting for an
        // emission to change the mode.
        deleteButton.setOnClickListener {
            TrackRecorder.clear()
            saveLayout.visibility = View.GONE
            Analytics.reportDeletedTrack()
        }

        activity?.let { activity ->
            if (!AppSettings.showRecordTip) {
                recordTipLayout.visibility = View.GONE
            } else {
                val sport = AppSession.Session.sport
                // Falls back to "trail" when no sport is set, so the tip strings still format.
                val sportName = sport?.featuredName?.toLowerCase() ?: "trail"
                recordTipHeadTextView.text = activity.getString(
                        R.string.record_tip_head,
                        sportName
                )
                recordTipBlurbTextView.text = activity.getString(
                        R.string.record_tip_blurb,
                        sportName
                )
            }

            activity.let {
                // fusedLocationClient is lateinit and assigned only when an activity exists;
                // moveMapToLastKnownLocation depends on it.
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(it)
                locationManager = LocationManager(it)
            }

            // Drawing style read by the polyline and marker code in onAttach. These keep their
            // zero defaults if no activity is present here.
            trackColor = ContextCompat.getColor(activity, R.color.ap_track)
            trackWidth = convertDpToPixel(2f, activity)

            // 12 dp of padding around the track bounds when the camera is fitted to them.
            mapPadding = convertDpToPixel(12f, activity).toInt()

            startPointDesc = activity.getString(R.string.record_track_start_desc)

            // Render the start pin drawable into a bitmap for the map marker
            startPointIcon = AppCompatResources.getDrawable(view.context, R.drawable.track_start_pin)?.let { vectorDrawable ->
                val width = vectorDrawable.intrinsicWidth
                val height = vectorDrawable.intrinsicHeight
                // The vector drawable is drawn at its intrinsic size into an ARGB_8888 bitmap,
                // because the marker icon is built from a bitmap.
                vectorDrawable.setBounds(0, 0, width, height)
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                vectorDrawable.draw(Canvas(bitmap))
                // If creating the descriptor fails, the icon stays null, and onAttach then draws
                // tracks without start markers.
                try {
                    BitmapDescriptorFactory.fromBitmap(bitmap)
                } catch (exception: Exception) {
                    Timber.e(exception, "Error creating startPointIcon for record tab, ignoring")
                    null
                }
            }

            // Unlike the tip text above, this step needs a sport to be set; the non-null assertion
            // throws if it is null.
            val sport = AppSession.Session.sport!!

            val blurb = activity.getString(
                R.string.record_save_blurb, sport.siteName, sport.siteUrl, sport.featuredName.toLowerCase()
            )
            // The blurb is HTML built from the sport's site name and URL. LinkMovementMethod makes
            // its links tappable.
            saveBlurbTextView.text = HtmlUtils.fromHtml(blurb)
            saveBlurbTextView.movementMethod = LinkMovementMethod.getInstance()
            saveButton.text = activity.getString(
                R.string.record_save_button, sport.featuredName
            )

            TrackerNotificationManager.appName = activity.getString(R.string.app_name)
        }
        // Starts in idle mode, with only the start button shown, until the first emission sets the
        // real mode.
        updateMode(null)
        return view
    }

    /**
     * Set in onCreateView and read when drawing the track in onAttach.
     */
    private var trackColor: Int = 0
    private var trackWidth: Float = 0f
    private var mapPadding: Int = 0
    private var startPointIcon: BitmapDescriptor? = null
    private var startPointDesc: String? = null

    /**
     * Map objects from the latest emission, kept so that the next emission can remove them before
     * redrawing.
     */
    private val polylines = mutableListOf<Polyline>()
    private var startPointMarkers = mutableListOf<Marker>()

    override fun onAttach(view: View) {
        super.onAttach(view)

        trackerRealm = AppSession.Session.getTrackerRealm()

        // Resumes the map on each attach; onDetach pauses it again.
        mapView.onResume()
        mapView.getMapAsync { map ->
            activity?.let { activity ->
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    map.isMyLocationEnabled = true
                }
            }

            map.uiSettings.setMyLocationButtonEnabled(false)
            map.uiSettings.setMapToolbarEnabled(false)

            // The scale view's zoom range runs from 2 up to the map's maximum, and the camera
            // listener keeps it in step with camera moves.
            mapScaleView.minZoom = 2f
            mapScaleView.maxZoom = map.maxZoomLevel
            map.setOnCameraMoveListener(RecordCameraMoveListener(map, mapScaleView))

            // The query runs asynchronously, and the filter drops emissions made before results
            // load, so an unloaded empty list is not taken to mean that no track exists.
            AppSession.Session.getTrackerRealm().use { realm ->
                trackerDisposable = realm.where(TrackRecord::class.java).findAllAsync().asFlowable()
                    .filter { it.isLoaded }
                    .subscribe({ tracks ->
                        for (polyline in polylines) {
                            // Every emission first removes the previous polylines and markers, so
                            // the map shows only the current data.
                            polyline.remove()
                        }
                        polylines.clear()

                        for (marker in startPointMarkers) {
                            marker.remove()
                        }
                        startPointMarkers.clear()

                        if (tracks != null && tracks.isNotEmpty()) {
                            // Only the first TrackRecord drives the screen; any further records
                            // are ignored.
                            val track = tracks.first()
                            if (track != null) {
                                updateMode(track.status)
                                if (resetElapsedTimeChronometer) {
                                    resetElapsedTimeChronometer = false
                                    // The base is back-dated by the duration in milliseconds, so
                                    // the clock shows time already recorded. For example, a
                                    // duration of 90000 puts the base 90 s before now, and the
                                    // clock reads 01:30 and counts up.
                                    elapsedTimeChronometer.base = SystemClock.elapsedRealtime() - track.duration
                                    elapsedTimeChronometer.start()
                                }

                                // Checked on every emission, so a paused track stops the clock
                                // even if the block above has just started it.
                                if (track.status == RecordingStatus.Paused) {
                                    elapsedTimeChronometer.stop()
                                }

                                // Distance shows zero to one fraction digits. Elevation shows
                                // element 0 of computedAscentDescent, truncated to an integer.
                                distanceTextView.text = lengthFormatter.format(track.distance, minFractionDigits = 0, maxFractionDigits = 1)
                                elevationGainTextView.text = elevationFormatter.format(track.computedAscentDescent[0].toInt())

                                // The bounds and start are declared outside the segment loop, so
                                // they cover every point seen so far in the track. The first point
                                // seeds all four bounds; for example, points (10, 20) then (12,
                                // 18) give latitudes 10..12 and longitudes 18..20.
                                var minLat = 0.0
                                var maxLat = 0.0
                                var minLng = 0.0
                                var maxLng = 0.0
                                var boundsSet = false
                                var start: LatLng? = null

                                // The trailing elvis runs only when segments is null, because the
                                // let otherwise returns Unit; a track without segments shows idle
                                // mode.
                                track.segments?.let { segments ->
                                    for (segment in segments) {
                                        val points = mutableListOf<LatLng>()

                                        // Stored points are Mercator x/y values, converted back so
                                        // that y gives latitude and x gives longitude.
                                        segment.points?.forEach { point ->
                                            val latLng = LatLng(
                                                MapUtils.mercatorYToLat(point.y),
                                                MapUtils.mercatorXToLon(point.x)
                                            )
                                            points.add(latLng)

                                            // start is assigned once, so it holds the track's
                                            // first point across all segments.
                                            if (start == null) {
                                                start = latLng
                                            }

                                            if (!boundsSet) {
                                                minLat = latLng.latitude
                                                minLng = latLng.longitude
                                                maxLat = minLat
                                                maxLng = minLng

                                                boundsSet = true
                                            } else {
                                                if (latLng.latitude > maxLat) { maxLat = latLng.latitude }
                                                if (latLng.latitude < minLat) { minLat = latLng.latitude }
                                                if (latLng.longitude > maxLng) { maxLng = latLng.longitude }
                                                if (latLng.longitude < minLng) { minLng = latLng.longitude }
                                            }
                                        }

                                        // Each segment gets its own polyline. zIndex 1 places it
                                        // above overlays at the default z-index, and geodesic
                                        // false draws straight segments on the map projection.
                                        val polylineOptions = PolylineOptions()
                                            .addAll(points)
                                            .color(trackColor)
                                            .width(trackWidth)
                                            .zIndex(1f)
                                            .geodesic(false)

                                        val polyline = map.addPolyline(polylineOptions)
                                        polylines.add(polyline)

                                        // Copied into locals so the nullable vars can be
                                        // smart-cast. The marker goes at start, the track's first
                                        // point, and it needs both the icon and the description to
                                        // exist.
                                        val startLatLng = start
                                        val startIcon = startPointIcon
                                        val startDesc = startPointDesc
                                        if (startLatLng != null && startIcon != null && startDesc != null) {
                                            val marker = map.addMarker(
                                                MarkerOptions()
                                                    .position(startLatLng)
                                                    .icon(startIcon)
                                                    .title(startDesc)
                                            )
                                            startPointMarkers.add(marker)
                                        }

                                        // Fits the camera to the bounds gathered so far. While no
                                        // point has been seen, because the segments so far have no
                                        // points, it falls back to the last known location.
                                        if (start != null) {
                                            val bounds = LatLngBounds(LatLng(minLat, minLng), LatLng(maxLat, maxLng))
                                            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, mapPadding))
                                        } else {
                                            moveMapToLastKnownLocation(map)
                                        }
                                    }
                                } ?: updateMode(null)
                            } else {
                                // A null first element also resets the controls to idle.
                                updateMode(null)
                            }
                        } else {
                            // With no stored track, the controls go idle and the map centers on
                            // the user's last known location.
                            updateMode(null)
                            moveMapToLastKnownLocation(map)
                        }
                    }, { throwable ->
                        Timber.e(throwable, "Error in trackerDisposable subscribe")
                    })
            }
        }

        // Paired with the unregister at the start of onDetach, so handleLoggedIn receives events
        // only while the controller is attached.
        EventBus.getDefault().register(this)
    }

    override fun onDetach(view: View) {
        EventBus.getDefault().unregister(this)
        super.onDetach(view)

        // Disposing ends handling of further results before the tracker realm is closed.
        trackerDisposable?.dispose()
        trackerRealm?.close()
        mapView.onPause()
    }

    override fun onDestroyView(view: View) {
        // Completes the MapView lifecycle begun in onCreateView.
        mapView.onDestroy()
        super.onDestroyView(view)
    }

    /**
     * Maps a recording status to control visibility. null is idle (start only); Active shows stats
     * and pause; Paused shows stats with resume and finish; Finished hides everything except the
     * save form. The follow and satellite buttons are hidden only in Finished.
     */
    private fun updateMode(status: RecordingStatus?) {
        if (status == null) {
            recordStatsLayout.visibility = View.GONE
            followingButton.visibility = View.VISIBLE
            satelliteButton.visibility = View.VISIBLE

            startButton.visibility = View.VISIBLE
            pauseButton.visibility = View.GONE
            resumeButton.visibility = View.GONE
            finishButton.visibility = View.GONE

            saveLayout.visibility = View.GONE
        } else {
            when (status) {
                RecordingStatus.Finished -> {
                    recordStatsLayout.visibility = View.GONE
                    followingButton.visibility = View.GONE
                    satelliteButton.visibility = View.GONE

                    startButton.visibility = View.GONE
                    pauseButton.visibility = View.GONE
                    resumeButton.visibility = View.GONE
                    finishButton.visibility = View.GONE

                    saveLayout.visibility = View.VISIBLE
                }
                RecordingStatus.Active -> {
                    recordStatsLayout.visibility = View.VISIBLE
                    followingButton.visibility = View.VISIBLE
                    satelliteButton.visibility = View.VISIBLE

                    startButton.visibility = View.GONE
                    pauseButton.visibility = View.VISIBLE
                    resumeButton.visibility = View.GONE
                    finishButton.visibility = View.GONE

                    saveLayout.visibility = View.GONE
                }
                RecordingStatus.Paused -> {
                    recordStatsLayout.visibility = View.VISIBLE
                    followingButton.visibility = View.VISIBLE
                    satelliteButton.visibility = View.VISIBLE

                    startButton.visibility = View.GONE
                    pauseButton.visibility = View.GONE
                    resumeButton.visibility = View.VISIBLE
                    finishButton.visibility = View.VISIBLE

                    saveLayout.visibility = View.GONE
                }
            }
        }
    }

    fun initMapFollowButton(mapFollowButton: MapFollowButton) {
        // The click listener is installed only after the map is available, because the handler
        // moves that map.
        mapView.getMapAsync { map ->
            mapFollowButton.setOnClickListener {
                // Each tap builds a new provider and request and overwrites locationDisposable.
                val provider = ReactiveLocationProvider(activity)
                try {
                    // Takes the last known location, errors after 10 seconds, and on the main
                    // thread animates the camera there at the current zoom. Success, error and
                    // completion all dispose the request, and an error also shows a message.
                    locationDisposable = provider.lastKnownLocation
                        .timeout(10, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnError {
                            locationDisposable?.safeDispose()
                        }
                        .subscribe(
                            {
                                val latLng = LatLng(it.latitude, it.longitude)
                                map.animateCamera(CameraUpdateFactory.newLatLng(latLng))
                                locationDisposable?.safeDispose()
                            },
                            {
                                locationDisposable?.safeDispose()
                                showError("We couldn't determine your location")
                            },
                            {
                                locationDisposable?.safeDispose()
                            }
                        )
                } catch (exception: SecurityException) {
                    // A SecurityException raised while setting up the request is reported with the
                    // same message.
                    showError("We couldn't determine your location")
                }
            }
        }
    }

    /**
     * Looks up the satellite button, sets its two background states and toggles the base layer on
     * tap. The view must contain R.id.satButton.
     */
    fun initSatelliteButton(view: View): TwoStateButton {
        val button = view.findViewById<TwoStateButton>(R.id.satButton)

        button.scaleType = ImageView.ScaleType.CENTER_INSIDE
        button.setOffResId(R.drawable.button_background_gradient)
        button.setOnResId(R.drawable.button_background_gradient_selected)

        button.setOnClickListener {
            // Flips between the two layers and mirrors the choice in the button's on/off state.
            if (mapBaseLayer == MapBaseLayer.Satellite) {
                mapBaseLayer = MapBaseLayer.Terrain
                button.setState(TwoStateButton.State.Off)
            } else {
                mapBaseLayer = MapBaseLayer.Satellite
                button.setState(TwoStateButton.State.On)
            }

            mapView.getMapAsync {
                // Satellite maps to the hybrid type and everything else maps to terrain. The map
                // type changes only on a tap, not at creation.
                it.mapType = if (mapBaseLayer == MapBaseLayer.Satellite) GoogleMap.MAP_TYPE_HYBRID else GoogleMap.MAP_TYPE_TERRAIN
            }
        }

        return button
    }

    /**
     * Animates to the fused provider's last location at zoom 18. A null location leaves the camera
     * unchanged, and no failure listener is attached.
     */
    private fun moveMapToLastKnownLocation(map: GoogleMap) {
        fusedLocationClient.lastLocation
            .addOnSuccessListener { location ->
                location?.let {
                    val latLng = LatLng(it.latitude, it.longitude)
                    val cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 18f)
                    map.animateCamera(cameraUpdate)
                }
            }
    }

    private fun startClicked() {
        Analytics.reportStartedRecordingTrack()

        // The tip is dismissed on the first start and stays off through the persisted setting.
        if (AppSettings.showRecordTip) {
            AppSettings.showRecordTip = false
            recordTipLayout.visibility = View.GONE
        }

        // Without an activity, only the analytics and tip steps run, and no recording starts.
        activity?.let { activity ->
            // Tapping the recording notification opens the main activity
            val notifyIntent = Intent(activity, MainActivity::class.java)
            notifyIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP

            // Uses request code 13 with no flags. The result goes to the notification manager so
            // its notification can reopen MainActivity.
            val notifyPendingIntent = PendingIntent.getActivity(
                activity, 13, notifyIntent, 0
            )

            TrackerNotificationManager.mainActivityPendingIntent = notifyPendingIntent
            // Recording itself starts only after the login check.
            checkLoginBeforeStart()
        }
    }

    private fun pauseClicked() {
        Analytics.reportPausedRecordingTrack()
        // The clock stops at once; later emissions keep it stopped while the status is Paused.
        elapsedTimeChronometer.stop()
        
        val intent = Intent(activity, TrackerService::class.java)

        // If the service is running, pausing stops the service; TrackRecorder.pauseTrack is called
        // only when no service is running.
        if (TrackerService.serviceRunning) {
            activity?.stopService(intent)
        } else {
            TrackRecorder.pauseTrack()
        }
    }

    private fun resumeClicked() {
        Analytics.reportResumedRecordingTrack()
        // Makes the next emission re-base the clock from the stored duration and restart it.
        resetElapsedTimeChronometer = true
        val intent = Intent(activity, TrackerService::class.java)
        // Resume only starts the service if it is not already running; TrackRecorder is not called
        // here.
        if (!TrackerService.serviceRunning) {
            activity?.startService(intent)
        }
    }

    private fun finishClicked() {
        Analytics.reportFinishedRecordingTrack()
        // The name is filled in before finishing, so the save form that appears on Finished
        // already holds an editable default.
        trackNameEditText.setText(getDefaultTrackName())
        TrackRecorder.finishTrack()
    }

    private fun checkLoginBeforeStart() {
        // Recording needs a logged-in user, and a service that is already running is not started
        // again.
        if (AppSettings.loggedInUser != null) {
            if (!TrackerService.serviceRunning) {
                resetElapsedTimeChronometer = true
                val intent = Intent(activity, TrackerService::class.java)
                activity?.startService(intent)
            }
        } else {
            // They're not logged in, show a dialog asking them to log in
            pushController(LoginRequiredDialogController(TrailDetailController.PendingAction.SaveTrack, false) {})
            // Marks that this controller asked for login, so handleLoggedIn starts recording after
            // the user signs in.
            promptedToLogin = true
        }
    }

    /**
     * Called on the main thread for each LoggedInEvent while attached. It acts only after this
     * controller's own prompt: it asks for the record tab to be shown and starts the service if
     * needed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleLoggedIn(event: Events.LoggedInEvent) {
        if (promptedToLogin) {
            promptedToLogin = false

            EventBus.getDefault().post(Events.ShowRecordTabEvent())

            if (!TrackerService.serviceRunning) {
                val intent = Intent(activity, TrackerService::class.java)
                activity?.startService(intent)
            }
        }
    }

    private fun getDefaultTrackName(): String {
        // Produces "My <featuredName> on <date>", using the medium date format for the current
        // time.
        val date = Numbers.mediumDateFormat.format(System.currentTimeMillis())
        return "My ${AppSession.Session.sport?.featuredName} on $date"
    }

    private fun saveClicked() {
        Analytics.reportSavedTrack()

        // An empty or whitespace-only name falls back to the default name.
        val trackName = if (trackNameEditText.text.isNullOrBlank()) {
            getDefaultTrackName()
        } else {
            trackNameEditText.text.toString()
        }

        // saveTrack returns a location that is used for the nearby-trail lookup; a null result
        // skips the lookup.
        val location = TrackRecorder.saveTrack(trackName)

        saveLayout.visibility = View.GONE
        activity?.let {
            // Hides the keyboard opened for the name field, since the form is now gone.
            val inputManager = it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(trackNameEditText.windowToken, 0)
        }

        if (location != null) {
            // Runs on the main thread. The data realm is opened only for the nearby-trail query
            // and closed by use, and only whether a trail exists is kept.
            GlobalScope.launch(Dispatchers.Main) {
                var hasTrail = false

                AppSession.Session.getDataRealm().use {
                    val nearbyTrails = TrailsNearController.trailsNearby(it, location)
                    if (nearbyTrails != null) {
                        // count() returns a Long, so the comparison is with 0L; a null result
                        // leaves hasTrail false.
                        hasTrail = nearbyTrails.count() > 0L
                    }
                }

                // TrailsNearController is pushed only when at least one trail was found near the saved
                // location.
                if (hasTrail) {
                    // The coroutine is already on Main, so this push also happens on the main
                    // thread.
                    withContext(Dispatchers.Main) {
                        val controller = TrailsNearController(location)
                        pushController(controller)
                    }
                }
            }
        }
    }

    /**
     * The screen is not reported automatically on attach.
     */
    override val reportScreenOnAttach: Boolean
        get() = false

    /**
     * Analytics screen value for this tab.
     */
    override val screen: Screen?
        get() = APScreen.RecordTab

    override fun onRestoreViewState(view: View, savedViewState: Bundle) {
        super.onRestoreViewState(view, savedViewState)
        // After a view-state restore, the next emission re-bases the chronometer from the track's
        // stored duration.
        resetElapsedTimeChronometer = true
    }
}
