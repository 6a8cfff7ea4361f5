/*
 * Keeps gem markers on a Google Map in step with the camera. When the camera stops at or above
 * GEM_ZOOM_LEVEL, gems inside the visible bounds are read from Realm and each gets one marker;
 * below that zoom, every marker is removed. MarkerCache pairs gem ids with markers both ways, so a
 * clicked marker maps back to an id for the selection listener. A selection asked for before its
 * marker exists waits in initialSelection.
 */
package net.daldetra.apcore.map

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import io.realm.Realm
import io.realm.RealmResults
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.R
import net.daldetra.apcore.getDataRealm
import net.daldetra.apcore.map.base.MapItemManager
import net.daldetra.apcore.models.Gem
import net.daldetra.apcore.models.toLatLng

class GemMapManager(context: Context, map: GoogleMap) : MapItemManager(context, map) {
    /**
     * May be null, in which case getItems returns null and no markers are ever added.
     */
    var realm: Realm? = AppSession.Session.getDataRealm()
    var selectedMarker: Marker? = null
    val cache = MarkerCache<Int, Marker>()
    /**
     * Gem id whose selection waits until onCameraIdle creates its marker; it is cleared once
     * applied, and a later selectGem call replaces it.
     */
    var initialSelection: Int? = null
    var selectionListener: GemSelectionListener? = null

    val showItems: Boolean
        get() = map.getCameraPosition().zoom >= GEM_ZOOM_LEVEL

    override fun onCameraIdle() {
        if (showItems) {
            val latLngBounds = map.projection.visibleRegion.latLngBounds
            // Only gems without a cached marker get one, so repeated idles over the same area add
            // nothing. Markers panned out of view stay on the map until clearItems.
            getItems(latLngBounds)?.forEach { gem ->
                if (!cache.containsKey(gem.id)) {
                    val marker: Marker = map.addMarker(MarkerOptions()
                            .position(gem.toLatLng())
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.gem))
                            .title(gem.title))
                    cache.put(gem.id, marker)
                    initialSelection?.let { selection ->
                        if (selection == gem.id) {
                            selectItem(marker)
                            initialSelection = null
                        }
                    }
                }
            }
        } else {
            clearItems()
        }
    }

    fun unselectItem() {
        selectedMarker?.let {
            // Markers no longer in the cache are skipped, which leaves selectedMarker unchanged.
            if (cache.containsValue(it)) {
                it.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.gem))
                selectedMarker = null
            }
        }
    }

    fun selectItem(marker: Marker) {
        // The gem selected before goes back to the plain icon.
        unselectItem()
        selectedMarker = marker
        marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.gem_selected))
        // The listener gets the gem id from the reverse map, or null if the marker is not cached.
        selectionListener?.onGemSelected(cache.getKey(marker))
    }

    override fun onMapClick(position: LatLng?) {
        unselectItem()
    }

    override fun onMarkerClick(marker: Marker?): Boolean {
        unselectItem()
        if (marker != null && cache.containsValue(marker)) {
            selectItem(marker)
        }
        // Returning false lets the map run its default marker-click handling, such as showing the
        // title in the info window.
        return false
    }

    fun selectGem(gemId: Int) {
        val marker: Marker? = cache.getValue(gemId)
        if (marker != null) {
            selectItem(marker)
        } else {
            initialSelection = gemId
        }
    }

    fun clearItems() {
        // Markers are taken off the map before the cache forgets them. selectedMarker is reset
        // because its marker is gone.
        cache.values().forEach { marker -> marker.remove() }
        cache.clear()
        selectedMarker = null
    }

    /**
     * Returns gems whose x lies between bounds.l and bounds.r and whose y lies between bounds.b
     * and bounds.t, bounds inclusive. Returns null when realm is null.
     */
    fun getItems(bounds: LatLngBounds): RealmResults<Gem>? =
            realm?.where(Gem::class.java)
                    ?.greaterThanOrEqualTo("x", bounds.l)
                    ?.lessThanOrEqualTo("x", bounds.r)
                    ?.greaterThanOrEqualTo("y", bounds.b)
                    ?.lessThanOrEqualTo("y", bounds.t)
                    ?.findAll()

    companion object {
        val GEM_ZOOM_LEVEL = 10
    }
}
