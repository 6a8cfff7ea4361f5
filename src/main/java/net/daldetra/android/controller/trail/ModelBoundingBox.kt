/*
 * Builds a square box around a location that extends dist in each direction. For example, x=10,
 * y=20 and dist=5 give t=25, b=15, l=5 and r=15.
 */
package net.daldetra.android.controller.trail

import net.daldetra.aputils.utils.BoundingBox
import net.daldetra.aputils.utils.Location

class ModelBoundingBox(location: Location, dist: Int) : BoundingBox {
    override val t = location.y + dist
    override val b = location.y - dist
    override val l = location.x - dist
    override val r = location.x + dist
}
