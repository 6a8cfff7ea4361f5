/*
 * Declares a single no-argument callback, complete(), for implementers.
 */
package net.daldetra.apcore.map.renderer

interface ClearPolyLinesCompleteListener {
    fun complete()
}
