/*
 * Shows one trail's elevation profile inside a parent detail panel and reports where the device
 * sits on that profile. On attach it reads the trail id from the arguments, opens a Realm and
 * watches the matching Trail, handing its id to the ProfileView. It also subscribes to
 * high-accuracy location updates. Each fix goes to the profile view, whose nearest point fills the
 * distance and elevation labels. Scrub events from the profile view are relayed to
 * profileScrubberListener, and onDetach ends both subscriptions and closes the Realm.
 */
package net.daldetra.android.controller.trail

import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.gms.location.LocationRequest
import com.trailrunproject.android.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.realm.Realm

import kotlin.math.abs

import net.daldetra.android.controller.base.BaseController
import net.daldetra.android.controller.home.DetailController
import net.daldetra.android.controller.home.ParentController
import net.daldetra.android.safeDispose
import net.daldetra.android.toPx
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.AppSettings
import net.daldetra.apcore.getDataRealm
import net.daldetra.apcore.models.Trail
import net.daldetra.apcore.ui.view.ProfilePoint
import net.daldetra.apcore.ui.view.ProfileScrubListener
import net.daldetra.apcore.ui.view.ProfileView
import net.daldetra.aputils.LabelType
import net.daldetra.aputils.MeasurementFormatter
import net.daldetra.aputils.MeasurementFormattingOptions
import net.daldetra.aputils.MeasurementType
import net.daldetra.aputils.analytics.Screen
import pl.charmas.android.reactivelocation2.ReactiveLocationProvider
import timber.log.Timber

/**
 * Serves as a DetailController hosted by a ParentController and as the scrub listener of its own
 * ProfileView.
 */
class VerticalProfileController(args: Bundle) : BaseController(args), DetailController, ProfileScrubListener {

    companion object {
        /**
         * Bundle key for the trail id; Bundle.getInt returns 0 when it is absent, so the query
         * then looks for id 0.
         */
        const val TRAIL_ID_KEY = "VerticalProfileController.TRAIL_ID"
    }

    lateinit var profileView: ProfileView
    lateinit var realm: Realm
    /**
     * Holds the Realm query subscription; onDetach disposes it before closing the Realm it reads
     * from.
     */
    lateinit var disposable: io.reactivex.disposables.Disposable
    lateinit var locationLayout: View
    lateinit var distanceTextView: TextView
    lateinit var elevationTextView: TextView

    var trailId: Int = 0
        private set

    override var scrollableView: View? = null
    /**
     * The setter also pushes each value to the parent, so a layout with top 120 and bottom 420
     * sets both to 300.
     */
    override var collapsedHeight: Int = 0.toPx()
        set(value) {
            field = value
            parentController?.collapsedHeight = value
        }

    override var parentController: ParentController? = null

    override val enabled: Boolean
        get() = false

    override val screen: Screen?
        get() = null

    /**
     * Receives relayed scrub events; while null, scrubs are dropped.
     */
    var profileScrubberListener: ProfileScrubListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_vertical_profile, container, false)

        // Keep the collapsed height in step with the laid-out view height
        view.addOnLayoutChangeListener { _, _, top, _, bottom, _, _, _, _ ->
            collapsedHeight = abs(top - bottom)
        }

        // The views must be bound here, before onAttach, because the trail and location callbacks
        // write to them.
        profileView = view.findViewById(R.id.profileView)
        profileView.scrubListener = this
        locationLayout = view.findViewById(R.id.locationLayout)
        distanceTextView = view.findViewById(R.id.distanceTextView)
        elevationTextView = view.findViewById(R.id.elevationTextView)

        return view
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        trailId = args.getInt(TRAIL_ID_KEY)

        // Opened on every attach and paired with the close in onDetach.
        realm = getDataRealm(AppSession.Session)
        // asFlowable emits the results now and again on each change; firstOrNull skips an empty
        // result, so nothing is bound when no trail has this id.
        disposable = realm.where(Trail::class.java)
                .equalTo("id", trailId)
                .findAll()
                .asFlowable()
                .subscribe { data ->
                    data.firstOrNull()?.let {
                        bindTrail(it, view)
                    }
                }

        val locationProvider = ReactiveLocationProvider(activity)
        // Priority 100 is high accuracy; updates every 5 seconds
        val locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(5000L)
        try {
            // getUpdatedLocation can throw SecurityException while subscribing; locationDisposable
            // then stays unset. observeOn moves callbacks to the main thread because
            // updateLocation touches views.
            locationDisposable = locationProvider.getUpdatedLocation(locationRequest)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        updateLocation(it)
                    }, { error ->
                        updateLocation(null)
                        // The null location passed just above takes the same path as a real fix,
                        // so the labels are refreshed from the profile view rather than left
                        // showing the last fix.
                        Timber.e(error, "Error getting location")
                    }, { })
        } catch (e: SecurityException) {
            Timber.e(e, "No permission to get location")
        }

    }

    /**
     * Left uninitialized when the location request throws, which is why onDetach checks it.
     */
    lateinit var locationDisposable: io.reactivex.disposables.Disposable

    fun updateLocation(location: Location?) {
        profileView.setCurrentLocation(location)
        // If any step of this chain is null, the label panel is hidden.
        val point = profileView.getNearestPoint()?.second?.profilePoint
        if (point != null) {
            locationLayout.visibility = View.VISIBLE

            // Formatters are built on every update from the current AppSettings.measurementSystem,
            // so a change of units shows up on the next fix.
            MeasurementFormatter(MeasurementType.Elevation, AppSettings.measurementSystem, LabelType.Short, listOf(MeasurementFormattingOptions.LabelSpace))
                    .let { formatter ->
                        elevationTextView.text = formatter.format(point.elevation, true, 0, 0)
                    }

            MeasurementFormatter(MeasurementType.Distance, AppSettings.measurementSystem, LabelType.Short, listOf(MeasurementFormattingOptions.LabelSpace))
                    .let { formatter ->
                        distanceTextView.text = formatter.format(point.distance, true, 0, 2)
                    }

        } else {
            // Only changes visibility when the panel is currently visible.
            if (locationLayout.visibility == View.VISIBLE) {
                locationLayout.visibility = View.GONE
            }
        }
    }

    /**
     * Called on each Realm emission, so a change to the stored trail sets the id again.
     */
    fun bindTrail(trail: Trail, view: View) {
        profileView.trailId = trail.id
    }

    override fun onDetach(view: View) {
        super.onDetach(view)

        // Disposing first stops the Realm subscription before its Realm is closed.
        disposable.safeDispose()
        realm.close()

        // Not set when location updates could not be requested
        if (::locationDisposable.isInitialized) {
            locationDisposable.safeDispose()
        }
    }

    /**
     * Relays a scrub on the profile view to the outside listener.
     */
    override fun pointSelected(location: ProfilePoint) {
        profileScrubberListener?.pointSelected(location)
    }

    override fun nothingSelected() {
        profileScrubberListener?.nothingSelected()
    }

    override fun inTransitionWithOffset(offset: Float) {

    }

}
