/*
 * Reports which available package matches the current map view, plus how many trails overlap it.
 * detectUninstalledPackage reads the visible bounds and applies the same box-overlap query to
 * trails in the data realm and to available packages in the package realm. It then tests package
 * polygons against the camera target when no trail is in view, and otherwise against four points
 * built from the bounds. Reported ids are remembered, so a repeat report carries true, and both
 * realms are closed on every exit.
 */
package net.daldetra.apcore.map

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.getDataRealm
import net.daldetra.apcore.getPackageRealm
import net.daldetra.apcore.map.base.MapItemManager
import net.daldetra.apcore.models.CoreLocation
import net.daldetra.apcore.models.Package
import net.daldetra.apcore.models.Trail
import net.daldetra.aputils.models.PackageState

/**
 * detectUninstalledPackage tells the listener which available package, if any, covers the current view,
 * along with the trail count in view.
 */
class UninstalledPackageManager(context: Context, map: GoogleMap) : MapItemManager(context, map) {
    /**
     * May be null; detection still runs and still records reported ids when no listener is set.
     */
    private var listener: UninstalledPackageSelectionListener? = null
    /**
     * Ids are appended only after the listener call, so a package's first report passes false and
     * later reports pass true.
     */
    private val alreadyPrompted = mutableListOf<Int>()

    fun setListener(listener: UninstalledPackageSelectionListener?) {
        this.listener = listener
    }

    fun detectUninstalledPackage() {
        val visibleBounds = map.projection.visibleRegion.latLngBounds

        val packageRealm = getPackageRealm(AppSession.Session)
        val dataRealm = getDataRealm(AppSession.Session)
        try {
            // The negated group drops boxes lying wholly to one side of the view and keeps any
            // that overlap it; e.g. a trail whose r is below the view's l is excluded.
            val trails = dataRealm.where(Trail::class.java)
                    .not()
                    .beginGroup()
                    .lessThan("r", visibleBounds.l)
                    .or()
                    .greaterThan("l", visibleBounds.r)
                    .or()
                    .greaterThan("b", visibleBounds.t)
                    .or()
                    .lessThan("t", visibleBounds.b)
                    .endGroup()
                    .findAll()

            val trailsCount = trails.size

            // available packages overlapping the visible region
            val avPackages = packageRealm.where(Package::class.java)
                    .not()
                    .beginGroup()
                    .lessThan("r", visibleBounds.l)
                    .or()
                    .greaterThan("l", visibleBounds.r)
                    .or()
                    .greaterThan("b", visibleBounds.t)
                    .or()
                    .lessThan("t", visibleBounds.b)
                    .endGroup()
                    .equalTo("rawState", PackageState.Available.rawValue)
                    .greaterThan("numTrails", 0)
                    .greaterThan("lengthOfAllTrails", 0)
                    .findAll()
            if (trailsCount == 0) {
                // no trails in view: look for a package containing the map center
                val position = map.cameraPosition.target
                // Runs in memory over the query results; firstOrNull then takes the first match in
                // result order.
                val containingPackages = avPackages.filter {
                    position.coreLocation.locationContainedInPolygon(it.getPoints())
                }
                val m = containingPackages.firstOrNull()
                if (m == null) {
                    listener?.uninstalledPackageDetected(null, false, 0)
                } else {
                    // The contains check runs before the add, so it reflects earlier calls only.
                    listener?.uninstalledPackageDetected(m.getId(), alreadyPrompted.contains(m.getId()), 0)
                    alreadyPrompted.add(m.getId())
                }
            } else {
                // otherwise look for a package containing all four corners of the visible region
                val positions = listOf(
                        CoreLocation(lat = visibleBounds.r, lng = visibleBounds.t),
                        CoreLocation(lat = visibleBounds.r, lng = visibleBounds.b),
                        CoreLocation(lat = visibleBounds.l, lng = visibleBounds.t),
                        CoreLocation(lat = visibleBounds.l, lng = visibleBounds.b)
                )
                val coveringPackages = avPackages.filter {
                    val points = it.getPoints()
                    // positions always holds four entries, so reduce never meets an empty list; a
                    // package passes only if every point lies inside its polygon.
                    positions.map { loc ->
                        loc.locationContainedInPolygon(points)
                    }.reduce { acc, b ->
                        acc && b
                    }
                }
                val pck = coveringPackages.firstOrNull()
                if (pck == null) {
                    listener?.uninstalledPackageDetected(null, false, trailsCount)
                } else {
                    listener?.uninstalledPackageDetected(pck.getId(), alreadyPrompted.contains(pck.getId()), trailsCount)
                    alreadyPrompted.add(pck.getId())
                }
            }
        } finally {
            // In finally so both realms close even if a query or listener call throws; query
            // results are not usable after this.
            dataRealm.close()
            packageRealm.close()
        }
    }

    /**
     * Returning false leaves marker clicks unconsumed; map clicks do nothing here.
     */
    override fun onMarkerClick(marker: Marker?) = false
    override fun onMapClick(position: LatLng?) { }
}
