/*
 * Callback that receives the id of the symbol the user selected.
 */
package net.daldetra.apcore.map

interface SymbolSelectionListener {
    fun symbolSelected(id:String?)
}
