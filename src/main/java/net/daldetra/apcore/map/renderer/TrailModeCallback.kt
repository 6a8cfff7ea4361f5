/*
 * Lets a running trail query read the current trail mode.
 */
package net.daldetra.apcore.map.renderer

import net.daldetra.apcore.map.TrailMapManager

interface TrailModeCallback {
    fun getUpdatedTrailMode(): TrailMapManager.TrailMode
}
