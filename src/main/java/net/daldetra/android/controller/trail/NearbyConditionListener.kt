/*
 * Callback for leaving a nearby condition, noting whether it was dismissed.
 */
package net.daldetra.android.controller.trail

interface NearbyConditionListener {
    fun nearbyConditionExited(dismissed: Boolean)
}
