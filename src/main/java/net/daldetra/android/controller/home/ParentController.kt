/*
 * Contract through which a hosting controller lets a child detail set its collapsed panel height.
 */
package net.daldetra.android.controller.home

/**
 * Hosts DetailControllers in its panel; a detail sets how much of the panel shows when collapsed.
 */
interface ParentController {
    var collapsedHeight: Int
}
