/*
 * Prefetches each photo URL through the Picasso instance from PicassoProvider and reports the
 * photos that loaded to the listener once every fetch has ended. Every Picasso callback, success
 * or error, goes through onPhotoDownloadComplete, which counts the attempt, adds a successful
 * photo once, and checks whether all attempts are done.
 */
package net.daldetra.apcore.ui.view

import net.daldetra.apcore.images.PicassoProvider
import java.util.ArrayList
import java.util.Collections

class DownloadPhotosTask(val photos: List<SlideShowPhoto>, val listener: DownloadPhotosTaskListener) : Runnable {
    private var attempted = 0
    private var downloaded: MutableList<SlideShowPhoto> = Collections.synchronizedList(ArrayList<SlideShowPhoto>())

    override fun run() {
        photos.forEach { photo ->
            PicassoProvider.get().load(photo.url).fetch(object : com.squareup.picasso.Callback {
                override fun onSuccess() {
                    onPhotoDownloadComplete(photo)
                }

                override fun onError(e: Exception) {
                    onPhotoDownloadComplete(null)
                }
            })
        }
    }

    @Synchronized
    fun onPhotoDownloadComplete(photo: SlideShowPhoto?) {
        attempted++
        if (photo != null && !downloaded.contains(photo)) {
            downloaded.add(photo)
        }
        checkComplete()
    }

    fun checkComplete() {
        // An empty photos list produces no callbacks, so this check never runs and onComplete is
        // never called.
        if (attempted == photos.size) {
            listener.onComplete(downloaded.toList())
        }
    }
}
