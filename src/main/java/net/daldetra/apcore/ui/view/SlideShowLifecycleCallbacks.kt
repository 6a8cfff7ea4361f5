/*
 * Reports how many photos a slide show has downloaded.
 */
package net.daldetra.apcore.ui.view

interface SlideShowLifecycleCallbacks {
    fun onPhotosDownloaded(numPhotos: Int)
}
