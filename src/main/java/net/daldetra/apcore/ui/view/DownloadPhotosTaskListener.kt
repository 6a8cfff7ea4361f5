/*
 * Receives the photos that DownloadPhotosTask fetched successfully, after all attempts finish.
 */
package net.daldetra.apcore.ui.view

interface DownloadPhotosTaskListener {
    fun onComplete(photos: List<SlideShowPhoto>)
}
