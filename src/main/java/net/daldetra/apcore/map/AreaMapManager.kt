/*
 * Draws one marker per area on a Google map, each labelled with its trail count, and replaces them
 * as the zoom moves between area levels. On each camera idle the zoom is mapped to a level. A
 * change of level clears all markers, and then areas of that level within the visible bounds get
 * one marker each, keyed by area id. A null level removes every marker. After cleanup closes the
 * held realm, getAreas returns null and no new markers are added.
 */
package net.daldetra.apcore.map

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import io.realm.Realm
import io.realm.RealmResults
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.getDataRealm
import net.daldetra.apcore.map.base.MapItemManager
import net.daldetra.apcore.models.Area
import net.daldetra.apcore.models.AreaQueries
import net.daldetra.apcore.models.toLatLng
import net.daldetra.aputils.App
import java.util.Collections

class AreaMapManager(context: Context, map: GoogleMap) : MapItemManager(context, map) {
	
	/**
	 * Area id to marker. The containsKey check keeps an area from getting a second marker.
	 */
	val markers = Collections.synchronizedMap(mutableMapOf<Int, Marker>())
	var areaLevel: Int? = null
	val iconGenerator = GroupIconGenerator(context)
	var realm: Realm? = AppSession.Session.getDataRealm()
	
	override fun onCameraIdle() {
		// A separate realm is opened for each idle event to count trails and is closed in finally.
		// The area query itself uses the realm field.
		val realm = AppSession.Session.getDataRealm()
		try {
			val position = map.cameraPosition
			if (position != null) {
				val level = areaLevelForZoomLevel(position.zoom)
				if (level != areaLevel) {
					clearAreas()
				}
				if (level != null) {
					val bounds = map.projection.visibleRegion
					getAreas(bounds.latLngBounds, level)?.forEach {
						// Markers already on the map are kept, so panning at the same level only
						// adds areas that have no marker yet.
						if (!markers.containsKey(it.id)) {
							// Uses the stored numTrails when it is positive and otherwise counts
							// trails with a query. Areas with zero trails get no marker.
							val count: Int = if (it.numTrails > 0) it.numTrails else AreaQueries.trailsFor(it, realm).size
							if (count > 0) {
								val bmp = iconGenerator.makeIcon(count.toString())
								val marker = map.addMarker(MarkerOptions().apply {
									position(it.toLatLng())
									icon(BitmapDescriptorFactory.fromBitmap(bmp))
								})
								markers[it.id] = marker
							}
						}
					}
				}
				else {
					clearAreas()
				}
				areaLevel = level
			}
			else {
				clearAreas()
				areaLevel = null
			}
		}
		finally {
			realm.close()
		}
	}
	
	fun getAreas(bounds: LatLngBounds, level: Int): RealmResults<Area>? {
		// Filters by level and compares the area's r, l, t and b fields with the bounds' values.
		// Returns null once cleanup has cleared the realm.
		return realm?.let { realm ->
			return realm.where(Area::class.java)
				.equalTo("level", level)
				.beginGroup().greaterThanOrEqualTo("r", bounds.r).lessThanOrEqualTo("l", bounds.l)
				.greaterThanOrEqualTo("t", bounds.b).lessThanOrEqualTo("b", bounds.t)
				.endGroup().findAll()
		}
	}
	
	override fun cleanup() {
		realm?.close()
		realm = null
	}
	
	fun clearAreas() {
		// Each marker is removed from the map before the map of markers is cleared, so none stay
		// drawn.
		markers.forEach { (_, marker) -> marker.remove() }
		markers.clear()
	}
	
	companion object {
		
		// null when zoomed in too far for area markers
		fun areaLevelForZoomLevel(zoomLevel: Float): Int? {
			// In the NationalParks app only level 0 exists, below zoom 7. Otherwise zoom 3 gives
			// 0, zoom 5 gives 1, and zoom 7 or more gives null.
			return if (AppSession.Session.app == App.NationalParks) if (zoomLevel < 7) 0 else null
			else when {
				
				zoomLevel < 4.5 -> 0
				
				zoomLevel < 7 -> 1
				
				else -> null
			}
		}
	}
	
}
