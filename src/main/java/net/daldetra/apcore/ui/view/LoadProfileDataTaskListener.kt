/*
 * Receives a trail's profile points, center and summary figures from LoadProfileDataTask.
 */
package net.daldetra.apcore.ui.view

import android.location.Location

interface LoadProfileDataTaskListener {
    fun onComplete(profilePoints: List<ProfilePointEntry>, center: Location, length: Int, zMax: Float, ascent: Float, descent: Float)
}
