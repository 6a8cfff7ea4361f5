/*
 * Callback that receives the integer id of a selected photo.
 */
package net.daldetra.apcore.map

interface PhotoSelectionListener {
    fun onPhotoSelected(id: Int)
}
