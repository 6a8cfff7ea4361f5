/*
 * Callback reporting whether "select all" is now on or off.
 */
package net.daldetra.android.controller.trail

interface SelectAllListener  {
    fun selectAllSelected(selected: Boolean)
}
