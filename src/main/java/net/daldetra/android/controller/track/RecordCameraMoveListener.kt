/*
 * Refreshes a map scale view on each camera move, using the map's current zoom and
 * meters-per-pixel.
 */
package net.daldetra.android.controller.track

import com.google.android.gms.maps.GoogleMap
import net.daldetra.apcore.map.metersPerPixel
import net.daldetra.apcore.ui.view.MapScaleView

class RecordCameraMoveListener(val map: GoogleMap, val mapScaleView: MapScaleView) : GoogleMap.OnCameraMoveListener {

	override fun onCameraMove() {
		val position = map.cameraPosition
		// Both values are read from the map at the moment of the move.
		mapScaleView.updateMapScale(position.zoom.toDouble(), map.metersPerPixel.toDouble())
	}
}
