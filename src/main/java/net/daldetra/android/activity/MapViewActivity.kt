/*
 * Lets a screen that embeds a MapView hand the map's lifecycle to its activity. HomeController
 * calls attach, created, detach and destroy in that order.
 */
package net.daldetra.android.activity

import net.daldetra.android.map.MapView

/**
 * The activity that hosts the map's lifecycle for the screens that show it.
 */
interface MapViewActivity {
    fun onMapAttach(mapView: MapView)
    fun onMapCreated()
    fun onMapDetach()
    fun onMapDestroy()
}
