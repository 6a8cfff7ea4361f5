package net.daldetra.android.map

import android.content.Context
import android.util.AttributeSet

/**
 * The Explore tab's map; the activity forwards its lifecycle (MapViewActivity).
 */
class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        com.google.android.gms.maps.MapView(context, attrs)
