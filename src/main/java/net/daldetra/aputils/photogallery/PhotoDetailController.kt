/*
 * A Conductor page showing one photo. The photo may arrive before or after the view exists, so it
 * is kept in a field. It is drawn through the subclass's updatePhoto from setPhoto or from
 * onCreateView, and taps go to the optional click listener.
 */
package net.daldetra.aputils.photogallery

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bluelinelabs.conductor.Controller
import net.daldetra.aputils.models.APPhoto

/**
 * One page of the gallery: the photo, fitted to the screen.
 */
abstract class PhotoDetailController : Controller() {

    interface PhotoGalleryClickListener {
        fun onPhotoClick()
    }

    var imageView: ImageView? = null
    private var photo: APPhoto? = null
    private var clickListener: PhotoGalleryClickListener? = null

    abstract fun updatePhoto(photo: APPhoto?)

    fun setPhoto(photo: APPhoto) {
        this.photo = photo
        if (imageView != null) updatePhoto(photo)
    }

    fun setPhotoGalleryClickListener(listener: PhotoGalleryClickListener) {
        clickListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val image = ImageView(container.context)
        image.scaleType = ImageView.ScaleType.FIT_CENTER
        image.setOnClickListener { clickListener?.onPhotoClick() }
        imageView = image
        // This runs even when no photo has been set yet, so updatePhoto must accept null.
        updatePhoto(photo)
        return image
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        // Clearing the reference stops setPhoto from drawing into a destroyed view and releases
        // that view while the controller lives on.
        imageView = null
    }
}
