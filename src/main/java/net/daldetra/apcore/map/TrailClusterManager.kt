/*
 * Extends the cluster manager to remember its renderer, pass camera-idle events on to that
 * renderer when it listens for them, and recluster each time the camera settles. A click on a
 * cluster marker animates the camera one zoom level closer, centred on that marker.
 */
package net.daldetra.apcore.map

import android.content.Context
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.ClusterRenderer
import com.google.maps.android.clustering.view.DefaultClusterRenderer

class TrailClusterManager(context: Context, val map: GoogleMap) : ClusterManager<TrailClusterItem>(context, map) {

  /**
   * Set only through setRenderer; while it is null, idle forwarding and cluster zooming are
   * skipped.
   */
  var clusterRenderer: ClusterRenderer<TrailClusterItem>? = null

  override fun setRenderer(view: ClusterRenderer<TrailClusterItem>?) {
    super.setRenderer(view)
    clusterRenderer = view
  }

  override fun onCameraIdle() {
    super.onCameraIdle()
    val renderer = clusterRenderer
    if (renderer is GoogleMap.OnCameraIdleListener) {
      renderer.onCameraIdle()
    }
    // Reclusters after every camera settle, once the renderer has seen the new position.
    cluster()
  }

  // Zooms in one level on a clicked cluster marker.
  override fun onMarkerClick(marker: Marker?): Boolean {
    val renderer = clusterRenderer
    if (renderer is DefaultClusterRenderer<*>) {
      marker?.let {
        renderer.getCluster(marker)?.let {
          // For example, zoom 12.0 becomes 13.0.
          val zoom = map.cameraPosition.zoom + 1
          val update = CameraUpdateFactory.newLatLngZoom(marker.position, zoom)
          map.animateCamera(update)
          // Returning true consumes the click; false leaves it unhandled.
          return true
        }
      }
    }
    return false
  }
}
