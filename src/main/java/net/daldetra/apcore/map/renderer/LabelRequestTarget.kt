/*
 * Implemented by LabelUpdateTask, which ignores the renderer it is handed.
 */
package net.daldetra.apcore.map.renderer

/**
 * Gets the renderer from a queued label request, which may be null.
 */
interface LabelRequestTarget {
    fun rendererUpdated(renderer: PolylineRenderer?)
}
