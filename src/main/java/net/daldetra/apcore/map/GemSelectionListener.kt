/*
 * A callback that receives the selected gem's id, which may be null.
 */
package net.daldetra.apcore.map

interface GemSelectionListener {
    fun onGemSelected(id: Int?)
}
