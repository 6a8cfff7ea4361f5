package net.daldetra.apcore.map.renderer

import android.graphics.Bitmap
import com.google.android.gms.maps.model.LatLngBounds

// A trail name drawn along its path, to lay over the map within bounds.
class MapLabel(val bitmap: Bitmap, val bounds: LatLngBounds)
