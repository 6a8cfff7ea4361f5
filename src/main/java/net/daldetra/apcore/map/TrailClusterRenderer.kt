/*
 * Draws every trail cluster as a cluster marker whose icon is generated from its item count and
 * titled like "5 trails". Icons are built once per distinct count and reused for later clusters of
 * that size.
 */
package net.daldetra.apcore.map

import android.content.Context
import android.util.SparseArray
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer

class TrailClusterRenderer(context: Context, map: GoogleMap, manager: ClusterManager<TrailClusterItem>) : DefaultClusterRenderer<TrailClusterItem>(context, map, manager) {
  /**
   * Keyed by cluster size, so all clusters of the same size share one descriptor; it grows by one
   * entry for each new size seen.
   */
  private val icons: SparseArray<BitmapDescriptor> = SparseArray()
  private val iconGenerator: GroupIconGenerator = GroupIconGenerator(context)

  override fun onBeforeClusterRendered(cluster: Cluster<TrailClusterItem>?, markerOptions: MarkerOptions?) {
    // Icons are cached per cluster size.
    var icon = icons.get(cluster!!.size)
    // Only the first cluster of a given size pays for bitmap generation.
    if (icon == null) {
      icon = BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(cluster.size.toString()))
      icons.put(cluster.size, icon)
    }

    markerOptions?.icon(icon)?.title(cluster.size.toString() + " trails")
  }

  override fun shouldRenderAsCluster(cluster: Cluster<TrailClusterItem>?): Boolean {
    // True for any cluster, so even small clusters get a count icon instead of individual markers.
    return true
  }

}
