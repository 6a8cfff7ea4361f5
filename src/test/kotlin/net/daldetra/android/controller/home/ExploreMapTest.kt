/*
 * Robolectric tests of the explore map in HomeController, hosted on a bare Activity. setUp writes
 * two trails, a gem and a parking symbol into the data realm, converting latitude and longitude to
 * the Mercator x and y the models store, and then roots HomeController in a Conductor router. Map
 * content is queried off the main thread, so each step is followed by settle(), which idles the
 * main looper again and again with short sleeps. Tests move the camera with showBoulder() and tap
 * features at screen points taken from the map's projection. They then read markers, polylines,
 * the open detail controller and the dialog router, and some tests start a local ApiServer for
 * online search and photos.
 */
package net.daldetra.android.controller.home

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RatingBar
import android.widget.TextView
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.trailrunproject.android.R
import io.realm.Realm
import net.daldetra.android.controller.Events
import net.daldetra.android.controller.base.LoginRequiredDialogController
import net.daldetra.android.controller.photo.ApPhotoGalleryController
import net.daldetra.android.controller.profile.RatingController
import net.daldetra.android.controller.search.SearchController
import net.daldetra.android.controller.symbol.SymbolDetailController
import net.daldetra.android.controller.trail.TrailDetailController
import net.daldetra.android.controller.trail.VerticalProfileController
import net.daldetra.android.map.MapView
import net.daldetra.android.widget.ApToolbar
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.AppSettings
import net.daldetra.apcore.getDataRealm
import net.daldetra.apcore.map.MapLabelManager
import net.daldetra.apcore.models.AreaQueries
import net.daldetra.apcore.models.Gem
import net.daldetra.apcore.models.GemSearchItem
import net.daldetra.apcore.models.Photo
import net.daldetra.apcore.models.Symbol
import net.daldetra.apcore.models.Trail
import net.daldetra.apcore.models.TrailRating
import net.daldetra.apcore.models.TrailSearchItem
import net.daldetra.apcore.models.coordinate
import net.daldetra.apcore.models.getPointsFor
import net.daldetra.apcore.ui.view.SlideShowView
import net.daldetra.aputils.App
import net.daldetra.aputils.map.MapBaseLayer
import net.daldetra.aputils.utils.MapUtils
import net.daldetra.stubserver.ApiServer
import org.greenrobot.eventbus.EventBus
import java.time.Duration
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w411dp-h891dp")
class ExploreMapTest {
    private lateinit var activity: Activity
    /**
     * Built when the test object is made, set up in setUp and taken through pause, stop and
     * destroy in tearDown.
     */
    private val started = Robolectric.buildActivity(Activity::class.java)
    private lateinit var home: HomeController

    // Boulder's Mesa Trail and Royal Arch Trail: [latitude, longitude, elevation]
    private val mesa = listOf(listOf(39.999, -105.282, 1750.0), listOf(39.99, -105.288, 1790.0), listOf(39.98, -105.285, 1830.0),
            listOf(39.965, -105.28, 1860.0), listOf(39.95, -105.275, 1820.0))
    private val arch = listOf(listOf(39.996, -105.284, 1770.0), listOf(39.99, -105.286, 1880.0), listOf(39.982, -105.287, 2040.0))

    @Before
    fun setUp() {
        val context = RuntimeEnvironment.getApplication()
        Realm.init(context)
        AppSession.Session.start(context, App.TrailRunProject)
        // The rows are inserted before the activity and controller exist, so the first map queries
        // already find them.
        getDataRealm(AppSession.Session).use {
            it.beginTransaction()
                it.insertOrUpdate(trail(7001, "Mesa Trail", "blue", mesa))
                it.insertOrUpdate(trail(7002, "Royal Arch Trail", "black", arch))
                // The gem sits on the last Royal Arch point (39.982, -105.287) and the symbol on
                // the first Mesa point (39.999, -105.282), so later taps at those coordinates hit
                // them.
                it.insertOrUpdate(Gem().apply { id = 9001; title = "Royal Arch"; x = MapUtils.lonToMercatorX(-105.287); y = MapUtils.latToMercatorY(39.982) })
                it.insertOrUpdate(Symbol().apply { id = "s101"; title = "Chautauqua Trailhead"; type = "parking"; supportsDrivingDirections = true
                    x = MapUtils.lonToMercatorX(-105.282); y = MapUtils.latToMercatorY(39.999) })
            it.commitTransaction()
        }
        activity = started.setup().get()
        val container = FrameLayout(activity)
        activity.setContentView(container)
        home = HomeController()
        Conductor.attachRouter(activity, container, null).setRoot(RouterTransaction.with(home))
        settle()
    }

    @After
    fun tearDown() {
        started.pause().stop().destroy()
    }

    /**
     * Points are stored as JSON bytes of [x, y, elevation] triples, with the elevation truncated
     * to an Int. x and y are the first point, and l, r, b and t are the smallest and largest x and
     * y. For Mesa, l and r come from the longitudes -105.288 and -105.275.
     */
    private fun trail(id: Int, title: String, difficulty: String, pts: List<List<Double>>) = Trail().apply {
        this.id = id
        this.title = title
        this.difficulty = difficulty
        val xy = pts.map { (lat, lon, z) -> listOf(MapUtils.lonToMercatorX(lon), MapUtils.latToMercatorY(lat), z.toInt()) }
        points = JSONArray(xy.map { JSONArray(it) }).toString().toByteArray()
        x = xy[0][0]; y = xy[0][1]
        l = xy.minOf { it[0] }; r = xy.maxOf { it[0] }; b = xy.minOf { it[1] }; t = xy.maxOf { it[1] }
    }

    // Runs the main thread's queue while the map's background queries finish.
    private fun settle() = repeat(30) {
        // Thirty rounds of idling plus a 30 ms sleep give background work about 900 ms to post its
        // results.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(30)
    }

    /**
     * Non-null only once HomeController holds its map; the !! throws before that.
     */
    private val map: GoogleMap get() = home.map!!

    private fun showBoulder() {
        // Zoom 14 centred between the two trails puts both of them on the 411 by 891 dp screen set
        // in the class config.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(39.985, -105.285), 14f))
        settle()
    }

    private fun tap(position: LatLng) {
        // The projection turns the coordinate into a pixel on the map view. A down and an up at
        // the same point and the same time then count as a tap.
        val p = map.projection.toScreenLocation(position)
        val mapView = home.view!!.findViewById<MapView>(R.id.homeMapView)
        val now = SystemClock.uptimeMillis()
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x.toFloat(), p.y.toFloat(), 0))
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, p.x.toFloat(), p.y.toFloat(), 0))
        settle()
    }

    @Test
    fun trailsGemsAndSymbolsInViewAreDrawn() {
        showBoulder()
        // Only each polyline's first point is kept: 39.999 is the first Mesa point and 39.996 the
        // first Royal Arch point.
        val lines = map.polylines.map { it.points.first() }
        assertTrue(lines.any { Math.abs(it.latitude - 39.999) < 1e-4 })
        assertTrue(lines.any { Math.abs(it.latitude - 39.996) < 1e-4 })
        val titles = map.markers.map { it.title }
        assertTrue("Royal Arch" in titles)
        assertTrue("Chautauqua Trailhead" in titles)
    }

    @Test
    fun tappingATrailOpensItsDetail() {
        showBoulder()
        // (39.965, -105.28) is Mesa's fourth point, away from Royal Arch, so the tap must select
        // trail 7001.
        tap(LatLng(39.965, -105.28))
        val detail = home.detailController as TrailDetailController
        assertEquals(7001, detail.itemId)
        assertTrue(home.trailMapManager!!.highlightedIds == listOf(7001))
    }

    @Test
    fun arrowsThatArriveAfterTheHighlightIsClearedStayOffTheMap() {
        showBoulder()
        val markers = map.markers.size
        // A highlight is started and then cleared 500 ms later. Markers its background work adds
        // after the clear must not stay, so the count must return to its value from before the
        // highlight.
        home.trailMapManager!!.highlight(listOf(7001))
        Thread.sleep(500)
        home.trailMapManager!!.highlight(emptyList())
        settle()
        assertEquals(markers, map.markers.size)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun labelsStillBeingMadeWhenTheLabelsAreClearedStayOffTheMap() {
        showBoulder()
        val labels = MapLabelManager(activity, map)
        val mesa = getDataRealm(AppSession.Session).where(Trail::class.java).equalTo("id", 7001).findFirst()!!
        labels.addTrail(mesa, mesa.getPointsFor().map { it.coordinate })
        labels.update(listOf(7001))
        // update and clear run back to back, so work that update started can finish after the
        // clear. None of its overlays may remain on trail 7001.
        labels.clear()
        settle()
        assertEquals(0, labels.trails[7001]!!.getOverlays().size)
    }

    @Test
    fun goingToAnotherGemLeavesOnlyThatGemSelected() {
        getDataRealm(AppSession.Session).use {
            it.beginTransaction()
            it.insertOrUpdate(Gem().apply { id = 9002; title = "Bear Peak"; x = MapUtils.lonToMercatorX(-105.28); y = MapUtils.latToMercatorY(39.97) })
            it.commitTransaction()
        }
        showBoulder()
        // The tap selects the Royal Arch gem and the event then goes to Bear Peak. Selection is
        // read by comparing each marker's icon with the selected drawable through Bitmap.sameAs.
        tap(LatLng(39.982, -105.287))
        EventBus.getDefault().post(Events.GotoGemEvent(9002, LatLng(39.97, -105.28)))
        settle()
        val selected = BitmapDescriptorFactory.fromResource(R.drawable.gem_selected).getBitmap(activity)
        assertEquals(listOf("Bear Peak"), map.markers.filter { it.icon?.getBitmap(activity)?.sameAs(selected) == true }.map { it.title })
    }

    @Test
    fun gotoTrailEventMovesTheCameraToTheTrail() {
        val arch = getDataRealm(AppSession.Session).where(Trail::class.java).equalTo("id", 7002).findFirst()!!
        // showBoulder is not called here, so only the event can move the camera into the trail's
        // bounds at a zoom above 13.
        EventBus.getDefault().post(Events.GotoTrailEvent(7002, AreaQueries.getBounds(arch)))
        settle()
        assertTrue(AreaQueries.getBounds(arch).contains(map.cameraPosition.target))
        assertTrue(map.cameraPosition.zoom > 13f)
        assertEquals(7002, (home.detailController as TrailDetailController).itemId)
    }

    @Test
    fun satelliteSettingTurnsTheMapAndStaysAfterARestart() {
        AppSettings.mapBaseLayer = MapBaseLayer.Satellite
        // The change is checked without settle, so setting the base layer must update the live map
        // at once.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.mapType)
        // A new HomeController made the new root must read the stored setting and also show the
        // hybrid map.
        home.router.setRoot(RouterTransaction.with(HomeController().also { home = it }))
        settle()
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.mapType)
    }

    @Test
    fun checkInFromADetailShowsTheToolbarsBackButtonWithTheTrailsName() {
        home.showTrail(7001)
        settle()
        home.detailController!!.view!!.findViewById<View>(R.id.checkinButton).performClick()
        settle()
        val toolbar = home.view!!.findViewById<ApToolbar>(R.id.homeToolbar)
        // The check-in opens with the toolbar's back button showing, and the dialog container must
        // start below the toolbar.
        assertTrue(toolbar.backButton.isShown && home.view!!.findViewById<View>(R.id.homeDialogContainer).top >= toolbar.bottom)
        assertEquals("Mesa Trail", toolbar.backButton.text.toString())
        toolbar.backButton.performClick()
        settle()
        // After back, the button is detached and the activity is not finishing, so back closed
        // only the check-in and left Mesa's detail open.
        assertTrue(toolbar.backButton.parent == null && !activity.isFinishing)
        assertEquals(7001, (home.detailController as TrailDetailController).itemId)
    }

    @Test
    fun symbolDrivingDirectionsStartAGeoIntent() {
        showBoulder()
        // This is the symbol's point. The geo prefix 39.99 covers latitude 39.999 even after
        // rounding in the Mercator round trip.
        tap(LatLng(39.999, -105.282))
        val detail = home.detailController as SymbolDetailController
        detail.view!!.findViewById<Button>(R.id.drivingButton).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("geo", intent.data!!.scheme)
        assertTrue(intent.data.toString().startsWith("geo:39.99"))
    }

    @Test
    fun searchFindsATrailOfflineAndShowsItOnTheMap() {
        val search = SearchController()
        home.router.pushController(RouterTransaction.with(search))
        settle()
        search.search("mesa")
        settle()
        // single() requires exactly one trail result, which offline search finds in the data
        // realm.
        val found = search.results.filterIsInstance<TrailSearchItem>().single()
        assertEquals(7001, found.apId)
        search.choose(found)
        settle()
        assertEquals(7001, (home.detailController as TrailDetailController).itemId)
        // Choosing the result opens its detail and moves the camera inside the trail's bounds.
        assertTrue(AreaQueries.getBounds(found).contains(map.cameraPosition.target))
    }

    @Test
    fun searchFindsATrailOnline() {
        val server = ApiServer().start()
        try {
            AppSession.Session.apiClient!!.baseUrl = server.baseUrl
            val search = SearchController()
            home.router.pushController(RouterTransaction.with(search))
            settle()
            search.search("green ridge")
            // Online results arrive in the background, so up to 50 settle rounds wait for the list
            // to fill.
            for (i in 1..50) if (search.results.isEmpty()) settle()
            val found = search.results.filterIsInstance<TrailSearchItem>().single()
            // Trail 7003 comes only from the server, and choosing it must leave no detail
            // controller open.
            assertEquals(7003, found.apId)
            search.choose(found)
            settle()
            assertNull(home.detailController)
        } finally {
            server.stop()
        }
    }

    @Test
    fun ratingATrailSavesAndReturnsToItsDetail() {
        showBoulder()
        tap(LatLng(39.965, -105.28))
        home.detailController!!.view!!.findViewById<View>(R.id.rateButton).performClick()
        settle()
        val rating = home.dialogRouter!!.backstack.last().controller() as RatingController
        rating.view!!.findViewById<RatingBar>(R.id.rateBar).rating = 4f
        rating.view!!.findViewById<View>(R.id.saveButton).performClick()
        // Settles up to 50 times while the rating dialog remains on the dialog router.
        for (i in 1..50) if (home.dialogRouter!!.backstackSize > 0) settle()
        assertEquals(4, getDataRealm(AppSession.Session).where(TrailRating::class.java).equalTo("trailId", 7001).findFirst()!!.stars)
        assertEquals(7001, (home.detailController as TrailDetailController).itemId)
        // Tapping Mesa's last point after rating must keep the same trail's detail open.
        tap(LatLng(39.95, -105.275))
        assertEquals(7001, (home.detailController as TrailDetailController).itemId)
    }

    @Test
    fun aSlideShowPhotoOpensInTheGalleryAndRatingItAsksOnceForALogin() {
        val server = ApiServer().start()
        try {
            getDataRealm(AppSession.Session).use {
                it.beginTransaction()
                // The photo is attached to Mesa, and its medium image is served by the local
                // server, so the slide show has something to load.
                it.where(Trail::class.java).equalTo("id", 7001).findFirst()!!.photos.add(it.copyToRealmOrUpdate(
                        Photo().apply { id = 5001; title = "Flatirons at dawn"; uriMedium = "${server.baseUrl}images/photos/5001/medium.png" }))
                it.commitTransaction()
            }
            showBoulder()
            tap(LatLng(39.965, -105.28))
            val slides = home.detailController!!.view!!.findViewById<SlideShowView>(R.id.slideShowView).recyclerViewPager
            // idleFor advances the looper clock by 250 ms so delayed posts run, repeated up to 50
            // times until the slide show has a child.
            for (i in 1..50) if (slides.childCount == 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)).also { settle() }
            slides.getChildAt(0).performClick()
            settle()
            val dialogs = home.childRouters.last()
            val gallery = dialogs.backstack.last().controller() as ApPhotoGalleryController
            assertEquals("1 of 1", gallery.titleTextView!!.text.toString())
            assertEquals("Flatirons at dawn", gallery.captionTextView!!.text.toString())
            gallery.ratePhotoButton!!.performClick()
            settle()
            (dialogs.backstack.last().controller() as LoginRequiredDialogController).primaryButton.performClick()
            settle()
            assertEquals(gallery, dialogs.backstack.last().controller())
        } finally {
            server.stop()
        }
    }

    @Test
    fun theProfileShowsOverTheMapAndMarksTheScrubbedPointWithItsDistanceElevationAndGrade() {
        showBoulder()
        tap(LatLng(39.965, -105.28))
        home.detailController!!.view!!.findViewById<View>(R.id.profileButton).performClick()
        settle()
        val profile = (home.detailController as VerticalProfileController).profileView
        val now = SystemClock.uptimeMillis()
        // Touching at the profile's right edge scrubs to its end, so a marker must appear at
        // Mesa's last point (39.95, -105.275) with distance, elevation and grade in its info
        // window.
        profile.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, profile.width.toFloat(), 10f, 0))
        assertTrue(map.markers.any { Math.abs(it.position.latitude - 39.95) < 1e-4 && Math.abs(it.position.longitude + 105.275) < 1e-4 })
        val window = map.infoWindow()!!
        val distance = window.findViewById<TextView>(R.id.title_textView).text.toString()
        assertTrue(distance, distance.endsWith("mi"))
        assertTrue(window.findViewById<TextView>(R.id.elevation_textView).text.isNotEmpty())
        assertTrue(window.findViewById<TextView>(R.id.grade_textView).text.endsWith("% grade"))
        // Moving to the middle of the profile must change the distance text.
        profile.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, profile.width / 2f, 10f, 0))
        assertTrue(distance != map.infoWindow()!!.findViewById<TextView>(R.id.title_textView).text.toString())
    }

    @Test
    fun aGemsDetailShowsNoFeatured() {
        showBoulder()
        // The tap hits the gem at Royal Arch's last point, which opens TrailDetailController in
        // its gem mode.
        tap(LatLng(39.982, -105.287))
        val detail = home.detailController as TrailDetailController
        assertTrue(detail.isGem && detail.itemId == 9001)
        assertTrue(!detail.view!!.findViewById<View>(R.id.featuredTextView).isShown)
    }

    @Test
    fun anOnlineOnlyPickClosesTheOpenPanel() {
        val server = ApiServer().start()
        try {
            AppSession.Session.apiClient!!.baseUrl = server.baseUrl
            // For each of the two online result types, Mesa's detail is opened first, and choosing
            // that result must close it.
            for (online in listOf(TrailSearchItem::class.java, GemSearchItem::class.java)) {
                home.showTrail(7001)
                val search = SearchController()
                home.router.pushController(RouterTransaction.with(search))
                settle()
                search.search("lac blanc")
                // Settles until a result of the current type appears, up to 50 rounds.
                for (i in 1..50) if (search.results.none { online.isInstance(it) }) settle()
                search.choose(search.results.first { online.isInstance(it) })
                settle()
                assertNull(home.detailController)
            }
        } finally {
            server.stop()
        }
    }

    @Test
    fun aMapPhotoOpensItsGalleryBackToExploreAndTheCloseButtonReturnsToThePanel() {
        val server = ApiServer().start()
        try {
            getDataRealm(AppSession.Session).use {
                it.beginTransaction()
                // The photo is placed at (39.975, -105.29) with a small square image from the
                // local server, so it can be drawn as a map marker.
                it.insertOrUpdate(Photo().apply { id = 5002; title = "Green Mountain"; uriSqareSmall = "${server.baseUrl}images/photos/5001/medium.png"
                    x = MapUtils.lonToMercatorX(-105.29); y = MapUtils.latToMercatorY(39.975) })
                it.commitTransaction()
            }
            showBoulder()
            tap(LatLng(39.965, -105.28))
            // Waits until that photo's marker is visible, idling in 250 ms steps.
            for (i in 1..50) if (map.markers.none { it.isVisible && Math.abs(it.position.latitude - 39.975) < 1e-4 })
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)).also { settle() }
            tap(LatLng(39.975, -105.29))
            val toolbar = home.view!!.findViewById<ApToolbar>(R.id.homeToolbar)
            val gallery = home.dialogRouter!!.backstack.last().controller() as ApPhotoGalleryController
            // The gallery opened from the map labels the back button Explore.
            assertEquals("Explore", toolbar.backButton.text.toString())
            toolbar.closeButton.performClick()
            settle()
            // Closing empties the dialog router, clears the gallery's rating subscription and
            // returns to Mesa's detail panel.
            assertEquals(0, home.dialogRouter!!.backstackSize)
            assertNull(gallery.ratingDisposable)
            assertEquals(7001, (home.detailController as TrailDetailController).itemId)
        } finally {
            server.stop()
        }
    }
}
