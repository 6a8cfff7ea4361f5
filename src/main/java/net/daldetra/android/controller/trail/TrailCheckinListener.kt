/*
 * Declares the callback TrailCheckinController calls after a successful check-in save.
 */
package net.daldetra.android.controller.trail

interface TrailCheckinListener {
    fun saveCheckinCompleted()
}
