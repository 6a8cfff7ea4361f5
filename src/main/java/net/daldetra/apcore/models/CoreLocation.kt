/*
 * Integer pair usable as a Location; data-class equality compares both fields.
 */
package net.daldetra.apcore.models

import net.daldetra.aputils.utils.Location

// A projected position: lat holds x and lng holds y.
data class CoreLocation(val lat: Int, val lng: Int) : Location {
    override val x: Int get() = lat
    override val y: Int get() = lng
}
