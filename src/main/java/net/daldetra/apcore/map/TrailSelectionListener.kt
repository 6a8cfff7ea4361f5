/*
 * Callback that receives the ids of selected trails, possibly null.
 */
package net.daldetra.apcore.map

interface TrailSelectionListener {
  fun trailsSelected(ids: List<Int>?)
}
