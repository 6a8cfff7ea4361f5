/*
 * Callback for signalling that saving a trail rating has finished.
 */
package net.daldetra.android.controller.profile

interface TrailRatingListener {
    fun saveTrailRatingCompleted()
}
