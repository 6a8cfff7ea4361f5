/*
 * Callback for picking a trail, with an optional back-button label.
 */
package net.daldetra.android.controller.traillist

interface TrailListSelectionListener {
    fun trailSelected(trailId: Int, backButtonLabel: String? = null)
}
