/*
 * Implemented by controllers shown in HomeController's detail panel. HomeController.showDetail
 * sets parentController when the controller is placed. A collapsedHeight of 0 or less makes the
 * panel wrap its content.
 */
package net.daldetra.android.controller.home

import android.view.View

/**
 * A screen shown in a ParentController's detail panel.
 */
interface DetailController {
    var collapsedHeight: Int
    // Whether the panel may be dragged open past its collapsed height.
    val enabled: Boolean
    var parentController: ParentController?
    var scrollableView: View?
    // Called while the panel slides; offset 0 is collapsed, 1 fully open.
    fun inTransitionWithOffset(offset: Float)
}
