/*
 * Shows photo markers on a Google Map for photos read from a Realm, but only while the camera zoom
 * is at least minPhotoZoom and AppSettings.photosAllowed is set. Each time the camera stops, it
 * queries the photos inside the visible region and adds markers for ids not yet shown; when zoomed
 * out, it removes all but the selected marker. Two caches keyed by photo id hold the raw Marker
 * and its PhotoMarker wrapper, and they must change together because a click finds the id in one
 * and the wrapper in the other. At most one marker is selected at a time, and initialSelection is
 * used up the first time its photo is added.
 */
package net.daldetra.apcore.map

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import io.realm.Realm
import io.realm.RealmResults
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.AppSettings
import net.daldetra.apcore.getDataRealm
import net.daldetra.apcore.map.base.MapItemManager
import net.daldetra.apcore.models.Photo
import net.daldetra.apcore.models.toLatLng

class PhotoMapManager(context: Context, map: GoogleMap, val selectedIconId: Int?) : MapItemManager(context, map) {
    private var realm: Realm? = getDataRealm(AppSession.Session)
    private val iconGenerator = PhotoIconGenerator(context, selectedIconId)
    private val photoMarkerCache = MarkerCache<Int, PhotoMarker>()
    val cache = MarkerCache<Int, Marker>()
    var selectedMarker: PhotoMarker? = null
        private set
    var selectionListener: PhotoSelectionListener? = null
    var initialSelection: Int? = null

    /**
     * For example, zoom 13.5 gives false and zoom 14 gives true.
     */
    val showItems get() = map.cameraPosition.zoom >= minPhotoZoom && AppSettings.photosAllowed

    override fun onCameraIdle() {
        if (showItems) {
            val bounds = map.projection.visibleRegion.latLngBounds
            // getItems gives null when realm is null, so nothing is added; addItem skips ids
            // already cached, so repeated idle events don't duplicate markers.
            getItems(bounds)?.forEach { addItem(it) }
        } else {
            clearItems()
            // Keep the initially selected photo on the map even when zoomed out
            initialSelection?.let {
                val bounds = map.projection.visibleRegion.latLngBounds
                // The query is limited to the one id and still needs the photo to lie within the
                // visible bounds.
                getItem(bounds, it)?.let { addItem(it) }
            }
        }
    }

    fun addItem(item: Photo) {
        if (!cache.containsKey(item.id)) {
            val marker = map.addMarker(MarkerOptions().position(item.toLatLng()))
            marker.setZIndex(0f)
            val thumbUrl = item.uriSqareSmall
            val photoMarker = PhotoMarker(iconGenerator, marker, thumbUrl, item.id)

            cache.put(item.id, marker)
            photoMarkerCache.put(item.id, photoMarker)

            // initialSelection is cleared here, so only the first add of that id selects it
            // automatically.
            if (initialSelection != null && initialSelection == item.id) {
                selectItem(photoMarker)
                initialSelection = null
            }
        }
    }

    fun unselectItem() {
        selectedMarker?.let {
            it.selected = false
            it.marker.setZIndex(0f)
            selectedMarker = null
        }
    }

    fun selectItem(marker: PhotoMarker) {
        // Unselecting first resets the old marker's z-index and keeps only one marker raised.
        unselectItem()

        // The listener runs before the new marker is marked, so selectedMarker is null during the
        // callback.
        selectionListener?.onPhotoSelected(marker.id)

        marker.selected = true
        marker.marker.setZIndex(5f)
        selectedMarker = marker
    }

    override fun onMapClick(position: LatLng?) {
        unselectItem()
    }

    override fun onMarkerClick(marker: Marker?): Boolean {
        if (marker != null && cache.containsValue(marker)) {
            val id = cache.getKey(marker)!!
            val photoMarker = photoMarkerCache.getValue(id)!!
            selectItem(photoMarker)
        } else {
            unselectItem()
        }

        // Returning false lets the map still run its default marker-click handling.
        return false
    }

    fun clearItems() {
        // The selected marker is skipped so that it stays visible after zooming out.
        for (marker in photoMarkerCache.values())
            if (marker != selectedMarker)
                marker.marker.remove()

        // Since we don't clear the selected marker, we need to preserve it.
        val selectedID = selectedMarker?.let { photoMarkerCache.getKey(it) }
        // Both caches are cleared, and then the selected marker is put back under its id, so
        // onMarkerClick can still resolve it.
        cache.clear()
        photoMarkerCache.clear()
        selectedID?.let {
            photoMarkerCache.put(it, selectedMarker!!)
            cache.put(it, selectedMarker!!.marker)
        }
    }

    /**
     * The bounds are strict (greaterThan and lessThan), so a photo exactly on an edge is not
     * returned.
     */
    fun getItems(bounds: LatLngBounds): RealmResults<Photo>? =
            realm?.where(Photo::class.java)
                    ?.greaterThan("x", bounds.l)
                    ?.lessThan("x", bounds.r)
                    ?.greaterThan("y", bounds.b)
                    ?.lessThan("y", bounds.t)
                    ?.findAll()

    fun getItem(bounds: LatLngBounds, id: Int): Photo? =
            realm?.where(Photo::class.java)
                    ?.greaterThan("x", bounds.l)
                    ?.lessThan("x", bounds.r)
                    ?.greaterThan("y", bounds.b)
                    ?.lessThan("y", bounds.t)
                    ?.equalTo("id", id)
                    ?.findFirst()

    companion object {
        // Read by showItems and exposed through getMinPhotoZoom.
        private var minPhotoZoom = 14

        fun getMinPhotoZoom(): Int {
            return minPhotoZoom
        }
    }
}
