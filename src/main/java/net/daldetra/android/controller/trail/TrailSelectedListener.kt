/*
 * Callback for a trail, by id, becoming selected or deselected.
 */
package net.daldetra.android.controller.trail

interface TrailSelectedListener {
    fun trailSelected(id: Int, selected: Boolean)
}
