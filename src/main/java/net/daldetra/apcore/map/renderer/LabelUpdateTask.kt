/*
 * Serves as both request and target: target returns the task itself and renderer is null, so the
 * callback ignores its argument and relabels only the stored ids.
 */
package net.daldetra.apcore.map.renderer

import net.daldetra.apcore.map.MapLabelManager

/**
 * Relabels the trails with the given ids on the main thread.
 */
class LabelUpdateTask(val ids: List<Int>, val mapLabelManager: MapLabelManager) : LabelTrailsRequest, LabelRequestTarget {
    override val target: LabelRequestTarget get() = this
    override val renderer: PolylineRenderer? = null

    override fun rendererUpdated(renderer: PolylineRenderer?) {
        mapLabelManager.updateLabels(ids)
    }
}
