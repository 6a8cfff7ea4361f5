/*
 * Receives the position of a photo clicked in a slide show.
 */
package net.daldetra.apcore.ui.view

interface SlideShowClickListener {
    fun onPhotoClick(position: Int)
}
