/*
 * A data class that implements BoundingBox with integer top, left, bottom and right edges.
 */
package net.daldetra.apcore.map

import net.daldetra.aputils.utils.BoundingBox

data class MapBoundingBox(override val t: Int, override val l: Int, override val b: Int, override val r: Int) : BoundingBox
