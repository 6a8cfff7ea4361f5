/*
 * Adapts a trail id, map position and title to the map-utils ClusterItem interface; the snippet is
 * always null.
 */
package net.daldetra.apcore.map

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem

class TrailClusterItem(val trailId: Int, private val position: LatLng, private val title: String) : ClusterItem {
    override fun getPosition(): LatLng = position
    override fun getTitle(): String = title
    override fun getSnippet(): String? = null
}
