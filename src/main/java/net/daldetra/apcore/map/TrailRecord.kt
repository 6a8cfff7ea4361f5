/*
 * Holds a trail's id, difficulty, a name cut to 25 characters, its points converted through
 * MapLabelManager.projection, and the ground overlays drawn for it, which clear removes from the
 * map.
 */
package net.daldetra.apcore.map

import com.google.android.gms.maps.model.GroundOverlay
import com.google.android.gms.maps.model.LatLng
import net.daldetra.apcore.models.TrailDifficulty
import net.daldetra.aputils.geometry.Point

class TrailRecord(val id: Int, name: String, val difficulty: TrailDifficulty, points: List<LatLng>) {

  companion object {
    /**
     * A 30-character value with maxLength 25 keeps 22 characters plus "...", giving 25.
     */
    fun truncate(value: String, maxLength: Int, elipsis: String = "..."): String {
      if (value.length <= maxLength) return value
      return value.substring(0, maxLength - 3) + elipsis
    }
  }

  val title: String get() = name

  private val name: String

  init {
    this.name = truncate(name, 25)
  }

  /**
   * The projection is read during construction, so it must be ready before any record is built.
   */
  val points: List<Point> = points.map { MapLabelManager.projection.toPoint(it).geoPoint }

  private var overlays: MutableList<GroundOverlay> = arrayListOf()

  fun getOverlays(): MutableList<GroundOverlay> = overlays

  @Synchronized
  fun clear() {
    for (overlay in overlays) {
      overlay.remove()
    }
    overlays.clear()
  }
}
