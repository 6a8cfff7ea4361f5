/*
 * Base class whose listener methods do nothing, so subclasses override only the events they need.
 * onMarkerClick returns false, which leaves the map's default marker handling in place.
 */
package net.daldetra.apcore.map.base

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker

/**
 * Draws one kind of item on the map; the map's host hands it camera, map and marker events.
 */
abstract class MapItemManager(val context: Context, val map: GoogleMap) :
        GoogleMap.OnCameraIdleListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener {

    override fun onCameraIdle() {}

    override fun onMapClick(position: LatLng?) {}

    override fun onMarkerClick(marker: Marker?): Boolean = false

    open fun cleanup() {}
}
