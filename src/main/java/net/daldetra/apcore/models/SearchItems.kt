/*
 * Search result types: areas and cities carry only a box, trails carry a box and a score, and gems
 * carry a point and a score. Trail and gem results share Scorable, so one list of both can be
 * sorted together. BoundingBox and Location let results go to the same coordinate helpers as the
 * stored models.
 */
package net.daldetra.apcore.models

import net.daldetra.aputils.utils.BoundingBox

enum class AreaSearchItemType { AREA, CITY }

/**
 * A trail or gem found by a search; results sort best rated first.
 */
interface Scorable : Comparable<Scorable> {
    val apId: Int
    val title: String
    val rating: Float
    val foundOffline: Boolean

    /**
     * The operands are swapped so an ascending sort puts higher ratings first: with 3.0 and 4.5,
     * the 4.5 result sorts ahead.
     */
    override fun compareTo(other: Scorable): Int = other.rating.compareTo(rating)
}

/**
 * Not Scorable, so area results cannot be sorted by rating alongside trails and gems.
 */
class AreaSearchItem(val type: AreaSearchItemType, val apId: Int, val displayTitle: String, val locationShort: String,
                     val foundOffline: Boolean, val top: Int, val bottom: Int, val right: Int, val left: Int) : BoundingBox {
    override val t get() = top
    override val b get() = bottom
    override val r get() = right
    override val l get() = left
}

class TrailSearchItem(override val apId: Int, val difficultyLevel: TrailDifficulty, override val title: String,
                      val lengthInMiles: Int, override val rating: Float, val ratingCount: Int, val locationShort: String,
                      val top: Int, val bottom: Int, val right: Int, val left: Int, override val foundOffline: Boolean) : Scorable, BoundingBox {
    override val t get() = top
    override val b get() = bottom
    override val r get() = right
    override val l get() = left
}

class GemSearchItem(override val apId: Int, override val title: String, override val rating: Float, val ratingCount: Int,
                    val city: String, override val x: Int, override val y: Int, override val foundOffline: Boolean) :
        Scorable, net.daldetra.aputils.utils.Location
