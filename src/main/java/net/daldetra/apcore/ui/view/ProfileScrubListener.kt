/*
 * Callback for profile scrubbing: either the chosen point, or nothing selected.
 */
package net.daldetra.apcore.ui.view

interface ProfileScrubListener {
    fun pointSelected(location: ProfilePoint)
    fun nothingSelected()
}
