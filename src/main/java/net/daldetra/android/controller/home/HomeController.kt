/*
 * The Explore tab is a map with one manager per kind of map item, plus two child routers: a detail
 * router whose single root is replaced on each selection, and a dialog router for overlays. A
 * prompt list appears for areas not yet installed. Map setup runs in the getMapAsync callback;
 * camera moves requested earlier are parked and run there, and then the saved deep link is opened.
 * Manager selections, bus events and deep links all end in showDetail, hideDetail or a camera
 * move. onDestroyView unregisters from the bus before it cleans up the managers and the map.
 */
package net.daldetra.android.controller.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.trailrunproject.android.R
import net.daldetra.android.DeepLink
import net.daldetra.android.activity.MapViewActivity
import net.daldetra.android.controller.Events
import net.daldetra.android.controller.area.InstallAreaResult
import net.daldetra.android.controller.area.InstallOnMapAreaAdapter
import net.daldetra.android.controller.base.BaseController
import net.daldetra.android.controller.photo.ApPhotoGalleryController
import net.daldetra.android.controller.search.SearchController
import net.daldetra.android.controller.symbol.SymbolDetailController
import net.daldetra.android.controller.trail.ConnectorDetailController
import net.daldetra.android.controller.trail.TrackDetailController
import net.daldetra.android.controller.trail.TrailDetailController
import net.daldetra.android.controller.trail.VerticalProfileController
import net.daldetra.android.map.MapView
import net.daldetra.android.map.ScrubberInfoWindowAdapter
import net.daldetra.android.widget.ApToolbar
import net.daldetra.android.widget.PinBackButton
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.AppSettings
import net.daldetra.apcore.PinnedTrailEvent
import net.daldetra.apcore.TrackRecorder
import net.daldetra.apcore.getDataRealm
import net.daldetra.apcore.getPackageRealm
import net.daldetra.apcore.map.AreaMapManager
import net.daldetra.apcore.map.GemMapManager
import net.daldetra.apcore.map.GemSelectionListener
import net.daldetra.apcore.map.MapBoundingBox
import net.daldetra.apcore.map.PhotoMapManager
import net.daldetra.apcore.map.PhotoSelectionListener
import net.daldetra.apcore.map.SymbolMapManager
import net.daldetra.apcore.map.SymbolSelectionListener
import net.daldetra.apcore.map.TrackManager
import net.daldetra.apcore.map.TrailMapManager
import net.daldetra.apcore.map.TrailSelectionListener
import net.daldetra.apcore.map.UninstalledPackageManager
import net.daldetra.apcore.map.UninstalledPackageSelectionListener
import net.daldetra.apcore.map.base.MapItemManager
import net.daldetra.apcore.map.metersPerPixel
import net.daldetra.apcore.models.Area
import net.daldetra.apcore.models.AreaQueries
import net.daldetra.apcore.models.Gem
import net.daldetra.apcore.models.Package
import net.daldetra.apcore.models.Trail
import net.daldetra.apcore.sync.packagesync.PackageProgressEvent
import net.daldetra.apcore.sync.packagesync.PackageSyncCompleteEvent
import net.daldetra.apcore.models.toLatLng
import net.daldetra.apcore.ui.view.MapScaleView
import net.daldetra.apcore.ui.view.ProfilePoint
import net.daldetra.apcore.ui.view.ProfileScrubListener
import net.daldetra.aputils.analytics.Screen
import net.daldetra.aputils.map.MapBaseLayer
import net.daldetra.aputils.map.MapBaseLayerChangeEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The Explore tab: the toolbar, the map with trails, gems, photos, symbols and areas, and a panel
 * at the bottom that shows the detail of what was tapped.
 */
class HomeController : BaseController(), ParentController, TrailSelectionListener, GemSelectionListener,
        PhotoSelectionListener, SymbolSelectionListener, ProfileScrubListener, UninstalledPackageSelectionListener,
        InstallOnMapAreaAdapter.InstallOnMapAreaAdapterCallbacks {

    override val screen: Screen? = null

    /**
     * Null until the getMapAsync callback runs and again after onDestroyView.
     */
    var map: GoogleMap? = null
    /**
     * Kept apart from managers because its clicks are handled after the others', and highlight is
     * called on it alone.
     */
    var trailMapManager: TrailMapManager? = null
    /**
     * Order matters for marker clicks: gem, photo, symbol, area, then track. The first manager
     * that consumes the click wins.
     */
    val managers = mutableListOf<MapItemManager>()
    private var mapView: MapView? = null
    private var detailContainer: ViewGroup? = null
    private var detailRouter: Router? = null
    var dialogRouter: Router? = null
    private var pinBackButton: PinBackButton? = null
    /**
     * Holds only the latest camera request made before the map was ready; an earlier one is
     * replaced.
     */
    private var pendingCamera: (() -> Unit)? = null
    private var uninstalledPackageManager: UninstalledPackageManager? = null
    /**
     * The lazy views need an attached activity on first use; activity!! throws otherwise.
     */
    private val installAdapter by lazy { InstallOnMapAreaAdapter(activity!!, this) }
    private val installList by lazy { RecyclerView(activity!!).apply {
        layoutManager = LinearLayoutManager(activity); adapter = installAdapter } }
    private val scrubberAdapter by lazy { ScrubberInfoWindowAdapter(LayoutInflater.from(activity)) }

    /**
     * A value of 0 or less makes the panel wrap its content, while 300 pins it to exactly 300 px.
     * Assigning layoutParams back makes the change take effect.
     */
    override var collapsedHeight: Int = 0
        set(value) {
            field = value
            detailContainer?.layoutParams?.let {
                it.height = if (value > 0) value else ViewGroup.LayoutParams.WRAP_CONTENT
                detailContainer?.layoutParams = it
            }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_home, container, false)
        view.findViewById<ApToolbar>(R.id.homeToolbar).searchButton.setOnClickListener {
            // Search is pushed on the tab's own router, so it covers the whole tab.
            router.pushController(RouterTransaction.with(SearchController())
                    .pushChangeHandler(FadeChangeHandler()).popChangeHandler(FadeChangeHandler()))
        }
        view.findViewById<ApToolbar>(R.id.homeToolbar).run { closeButton.setOnClickListener { clearBackstack() } }
        detailContainer = view.findViewById(R.id.homeDetailContainer)
        // setPopsLastView lets the root be popped as well, which lets hideDetail empty the panel
        // and the dialog router close its last dialog.
        detailRouter = getChildRouter(detailContainer!!).setPopsLastView(true)
        dialogRouter = getChildRouter(view.findViewById(R.id.homeDialogContainer)).setPopsLastView(true)
        // The toolbar's back control pops the dialog router.
        view.findViewById<ApToolbar>(R.id.homeToolbar).backRouter = dialogRouter
        pinBackButton = view.findViewById<PinBackButton>(R.id.homePinBackButton).apply {
            // A tap reopens the pinned trail. A long press unpins it and consumes the click.
            setOnClickListener { trailId?.let { showTrail(it) } }
            setOnLongClickListener { TrackRecorder.unPin(); true }
        }
        val scaleView = view.findViewById<MapScaleView>(R.id.homeMapScaleView)
        val mapView = view.findViewById<MapView>(R.id.homeMapView)
        this.mapView = mapView
        (activity as? MapViewActivity)?.onMapAttach(mapView) ?: mapView.onCreate(null)
        mapView.getMapAsync { map ->
            this.map = map
            // Applies the stored base layer as soon as the map exists.
            onMapBaseLayerChange(MapBaseLayerChangeEvent())
            scaleView.minZoom = map.minZoomLevel
            scaleView.maxZoom = map.maxZoomLevel
            map.setInfoWindowAdapter(scrubberAdapter)
            // The managers exist before the listeners below can call them.
            setUpManagers(map)
            // When the camera settles, every manager reloads for the new view and the scale bar
            // takes the new zoom and meters per pixel.
            map.setOnCameraIdleListener {
                trailMapManager?.onCameraIdle()
                managers.forEach { it.onCameraIdle() }
                scaleView.updateMapScale(map.cameraPosition.zoom.toDouble(), map.metersPerPixel.toDouble())
            }
            map.setOnMapClickListener { latLng ->
                managers.forEach { it.onMapClick(latLng) }
                trailMapManager?.onMapClick(latLng)
                uninstalledPackageManager?.detectUninstalledPackage()
            }
            map.setOnMarkerClickListener { marker -> onMarkerClick(marker) }
            // Runs the camera move parked before the map was ready, once.
            pendingCamera?.invoke()
            pendingCamera = null
            // A camera still zoomed out below 3 is framed on all installed areas with no padding.
            // For example, a map at zoom 2 jumps to them, and nothing moves when no area is
            // installed.
            if (pendingCamera == null && map.cameraPosition.zoom < 3f) {
                installedBounds()?.let { map.moveCamera(CameraUpdateFactory.newLatLngBounds(it, 0)) }
            }
            // take clears the saved link, so it opens once.
            DeepLink.take()?.let { openLink(it) }
        }
        EventBus.getDefault().register(this)
        return view
    }

    private fun setUpManagers(map: GoogleMap) {
        val context = activity!!
        trailMapManager = TrailMapManager(context, map).also { it.selectionListener = this }
        managers += GemMapManager(context, map).also { it.selectionListener = this }
        managers += PhotoMapManager(context, map, null).also { it.selectionListener = this }
        managers += SymbolMapManager(context, map).also { it.selectionListener = this }
        managers += AreaMapManager(context, map)
        managers += TrackManager(context, map)
        uninstalledPackageManager = UninstalledPackageManager(context, map).also { it.setListener(this) }
    }

    private fun onMarkerClick(marker: Marker): Boolean {
        // The return leaves onMarkerClick at the first manager that consumes the marker. A true
        // result tells the map the click was handled.
        managers.forEach { if (it.onMarkerClick(marker)) return true }
        return trailMapManager?.onMarkerClick(marker) ?: false
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        (activity as? MapViewActivity)?.onMapCreated()
        // Brings the pin button in line with the trail pinned now, each time the view attaches.
        onPinnedTrail(PinnedTrailEvent(TrackRecorder.pinnedTrailId))
    }

    override fun onDetach(view: View) {
        (activity as? MapViewActivity)?.onMapDetach()
        super.onDetach(view)
    }

    override fun onDestroyView(view: View) {
        EventBus.getDefault().unregister(this)
        // Unregistering first keeps bus events from reaching managers that are being cleaned up.
        view.findViewById<ApToolbar>(R.id.homeToolbar).backRouter = null
        managers.forEach { it.cleanup() }
        managers.clear()
        trailMapManager?.cleanup()
        trailMapManager = null
        map = null
        (activity as? MapViewActivity)?.onMapDestroy() ?: mapView?.onDestroy()
        mapView = null
        super.onDestroyView(view)
    }

    fun showDetail(controller: Controller) {
        (controller as? DetailController)?.parentController = this
        // Resets the panel to wrap content until the new detail sets its own height.
        collapsedHeight = 0
        // setRoot replaces whatever detail was shown before.
        detailRouter?.setRoot(RouterTransaction.with(controller))
    }

    fun hideDetail() {
        // Pops down to the root and then the root itself, leaving the panel empty. It also clears
        // trail highlighting.
        detailRouter?.let { if (it.hasRootController()) { it.popToRoot(); it.popCurrentController() } }
        collapsedHeight = 0
        trailMapManager?.highlight(emptyList())
    }

    val detailController: Controller?
        get() = detailRouter?.backstack?.lastOrNull()?.controller()

    override fun uninstalledPackageDetected(packageId: Int?, alreadyPrompted: Boolean, trailCount: Int) {
        // A null id or an id missing from the package realm leaves the prompt as it is.
        val pkg = getPackageRealm(AppSession.Session).where(Package::class.java).equalTo("id", packageId ?: return).findFirst() ?: return
        // The prompt lists just this package, with no further packages.
        installAdapter.setData(InstallAreaResult(pkg, emptyList()))
        // The list is added to the view only once; later calls just refresh its data.
        if (installList.parent == null) (view as ViewGroup).addView(installList)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPackageProgress(event: PackageProgressEvent) {
        // Reloads the prompt for the package being shown, but only while the adapter has no
        // subscription of its own running.
        installAdapter.result?.areaPackage?.let { if (it.getId() == event.id && installAdapter.compositeDisposable.size() == 0) uninstalledPackageDetected(it.getId(), true, 0) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPackageSyncComplete(event: PackageSyncCompleteEvent) {
        // After any package sync completes, the shown prompt is reloaded from the package realm.
        installAdapter.result?.areaPackage?.let { uninstalledPackageDetected(it.getId(), true, 0) }
    }

    override fun closeCalled() {
        // Releases the adapter's work and takes the prompt off the screen.
        installAdapter.cleanup()
        (view as? ViewGroup)?.removeView(installList)
    }

    override fun gotoArea(id: Int) {
        closeCalled()
        // Frames the package's bounds on this map.
        onGotoPackage(Events.GotoPackageEvent(id))
    }

    override fun allAreas() {
        closeCalled()
        // MainTabController answers this event by selecting the Areas tab.
        EventBus.getDefault().post(Events.ShowAreasTabEvent())
    }

    fun showDialog(controller: Controller) {
        dialogRouter?.pushController(RouterTransaction.with(controller)
                .pushChangeHandler(FadeChangeHandler()).popChangeHandler(FadeChangeHandler()))
    }

    // After a login asked for by the photo gallery, its rating opens as the user wanted.
    fun runPendingAction() {
        // Acts only once a user is logged in and the gallery is the top dialog; otherwise it does
        // nothing.
        if (AppSettings.loggedInUser == null) return
        (dialogRouter?.backstack?.lastOrNull()?.controller() as? ApPhotoGalleryController)?.toggleRate()
    }

    override fun handleBack(): Boolean {
        // Back first closes a dialog, then the detail panel, and only then lets the tab's router
        // pop.
        if (dialogRouter?.handleBack() == true) return true
        if (detailRouter?.hasRootController() == true) {
            hideDetail()
            return true
        }
        return super.handleBack()
    }

    private fun moveCamera(action: (GoogleMap) -> Unit) {
        val map = this.map
        // The parked action reads this.map again when it runs, so it always uses the map that
        // exists at that time.
        if (map != null) action(map) else pendingCamera = { this.map?.let(action) }
    }

    fun showTrail(trailId: Int) {
        // An unknown trail id does nothing. Otherwise the camera frames the trail with 40 px
        // padding before its detail opens.
        val trail = getDataRealm(AppSession.Session).where(Trail::class.java).equalTo("id", trailId).findFirst() ?: return
        moveCamera { it.moveCamera(CameraUpdateFactory.newLatLngBounds(AreaQueries.getBounds(trail), 40)) }
        trailsSelected(listOf(trailId))
    }

    // The bounds of all installed areas, or null when none is installed.
    private fun installedBounds(): LatLngBounds? {
        val areas = getDataRealm(AppSession.Session).where(Area::class.java).findAll()
        if (areas.isEmpty()) return null
        val builder = LatLngBounds.builder()
        // Adds both corners of every area, so two distant areas give one box covering both.
        areas.forEach { builder.include(AreaQueries.getBounds(it).northeast).include(AreaQueries.getBounds(it).southwest) }
        return builder.build()
    }

    private fun openLink(link: DeepLink) {
        when (link.type) {
            DeepLink.Type.Trail -> showTrail(link.id)
            // Gems and areas missing from the data realm are ignored.
            DeepLink.Type.Gem -> getDataRealm(AppSession.Session).where(Gem::class.java).equalTo("id", link.id).findFirst()?.let {
                onGotoGem(Events.GotoGemEvent(link.id, it.toLatLng()))
            }
            DeepLink.Type.Area -> getDataRealm(AppSession.Session).where(Area::class.java).equalTo("id", link.id).findFirst()?.let {
                onGotoBounds(Events.GotoBoundsEvent(AreaQueries.getBounds(it)))
            }
        }
    }

    override fun trailsSelected(ids: List<Int>?) {
        // A null or empty selection closes the panel.
        if (ids.isNullOrEmpty()) {
            hideDetail()
            return
        }
        // Every id is highlighted, but only the first decides the detail. A segment gets the
        // connector detail.
        trailMapManager?.highlight(ids)
        // When the first trail is missing from the data realm, the panel closes.
        val trail = getDataRealm(AppSession.Session).where(Trail::class.java).equalTo("id", ids.first()).findFirst() ?: return hideDetail()
        showDetail(if (trail.segment) ConnectorDetailController.newInstance(ids.first())
                   else TrailDetailController.newInstance(ids.first()))
    }

    // The trail's vertical profile in the panel; scrubbing it marks the point on the map.
    fun showProfile(trailId: Int) {
        showDetail(VerticalProfileController(Bundle().apply { putInt(VerticalProfileController.TRAIL_ID_KEY, trailId) }).also {
            // Scrubbing the profile calls back into pointSelected and nothingSelected.
            it.profileScrubberListener = this
        })
    }

    override fun pointSelected(location: ProfilePoint) {
        val map = map ?: return
        val position = LatLng(location.latitude, location.longitude)
        // One scrubber marker is reused. It is created, centred on its point, on the first call
        // while none exists.
        val marker = scrubberAdapter.scrubberMarker ?: map.addMarker(MarkerOptions().position(position)
                .anchor(0.5f, 0.5f)).also { scrubberAdapter.scrubberMarker = it }
        marker.position = position
        // The info window adapter draws from scrubberPoint, so it is set before the window is
        // shown.
        scrubberAdapter.scrubberPoint = location
        marker.showInfoWindow()
    }

    override fun nothingSelected() {
        // Removing the marker and forgetting it makes the next point create a fresh marker.
        scrubberAdapter.scrubberMarker?.remove()
        scrubberAdapter.scrubberMarker = null
        scrubberAdapter.scrubberPoint = null
    }

    override fun onGemSelected(id: Int?) {
        // A gem opens in the trail detail controller with its flag set; a null id does nothing.
        id?.let { showDetail(TrailDetailController.newInstance(it, true)) }
    }

    override fun onPhotoSelected(id: Int) {
        // Opens the gallery on the single tapped photo, at index 0, with Explore as its label.
        showDialog(ApPhotoGalleryController.newInstance(listOf(id), 0, resources?.getString(R.string.tab_explore) ?: ""))
    }

    override fun symbolSelected(id: String?) {
        // A null symbol id closes the panel.
        if (id == null) hideDetail() else showDetail(SymbolDetailController.newInstance(id))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGotoTrail(event: Events.GotoTrailEvent) {
        moveCamera { it.moveCamera(CameraUpdateFactory.newLatLngBounds(event.bounds, 40)) }
        trailsSelected(listOf(event.trailId))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGotoGem(event: Events.GotoGemEvent) {
        // Zooms to 15 on the gem and selects its marker. The detail opens only when the gem exists
        // in the data realm; otherwise the panel closes.
        moveCamera { it.moveCamera(CameraUpdateFactory.newLatLngZoom(event.position, 15f)) }
        (managers.firstOrNull { it is GemMapManager } as? GemMapManager)?.selectGem(event.gemId)
        if (getDataRealm(AppSession.Session).where(Gem::class.java).equalTo("id", event.gemId).count() > 0) onGemSelected(event.gemId) else hideDetail()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGotoBounds(event: Events.GotoBoundsEvent) {
        // Zero padding, so the bounds fill the map edge to edge.
        moveCamera { it.moveCamera(CameraUpdateFactory.newLatLngBounds(event.bounds, 0)) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGotoPackage(event: Events.GotoPackageEvent) {
        getPackageRealm(AppSession.Session).where(Package::class.java).equalTo("id", event.packageId).findFirst()?.let {
            // The box is built from the package's getT, getL, getB and getR values, in that order.
            onGotoBounds(Events.GotoBoundsEvent(AreaQueries.getBounds(MapBoundingBox(it.getT(), it.getL(), it.getB(), it.getR()))))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGotoTrack(event: Events.GotoTrackEvent) {
        (managers.firstOrNull { it is TrackManager } as? TrackManager)?.displayTrack(event.trackId)
        // Draws the track on the map and shows its detail, even when no TrackManager is set up
        // yet.
        showDetail(TrackDetailController.newInstance(event.trackId))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMapBaseLayerChange(event: MapBaseLayerChangeEvent) {
        // Satellite uses the hybrid map type, which adds labels to the imagery. Every other layer
        // uses terrain.
        map?.mapType = if (AppSettings.mapBaseLayer == MapBaseLayer.Satellite) GoogleMap.MAP_TYPE_HYBRID else GoogleMap.MAP_TYPE_TERRAIN
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPinnedTrail(event: PinnedTrailEvent) {
        pinBackButton?.let {
            // The stored id is what a tap on the button opens, and a null id hides the button.
            it.trailId = event.trailId
            it.visibility = if (event.trailId != null) View.VISIBLE else View.GONE
            it.updateMode(if (event.trailId != null) PinBackButton.Mode.Visible else PinBackButton.Mode.Invisible)
        }
    }
}
