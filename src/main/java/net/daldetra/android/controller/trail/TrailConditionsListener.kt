package net.daldetra.android.controller.trail

/**
 * Declares a callback for a finished condition save, which receives an Int id.
 */
interface TrailConditionsListener {
    fun saveConditionCompleted(id: Int)
}
