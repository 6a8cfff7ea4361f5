/*
 * Pairs a callback target with an optional renderer; LabelUpdateTask is its own target and carries
 * no renderer.
 */
package net.daldetra.apcore.map.renderer

/**
 * Work queued on the PolylineModifier that hands renderer to target on the main thread.
 */
interface LabelTrailsRequest {
    val target: LabelRequestTarget
    val renderer: PolylineRenderer?
}
