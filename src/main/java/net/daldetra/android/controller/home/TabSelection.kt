/*
 * Lets a screen report whether its tab is currently selected.
 */
package net.daldetra.android.controller.home

interface TabSelection {
    fun isTabSelected() : Boolean
}
