/*
 * Gives the straight-line Euclidean distance between two plane points.
 */
package net.daldetra.aputils.geometry

import kotlin.math.pow
import kotlin.math.sqrt

fun Point.distanceTo(to: Point) : Double {
    return sqrt((this.x - to.x).pow(2) + (this.y - to.y).pow(2))
}
