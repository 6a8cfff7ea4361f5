/*
 * Shows a list of slide-show photos as full-size pages. Each url is loaded with Picasso into an
 * image with a gradient overlay, and taps are reported by position.
 */
package net.daldetra.apcore.ui.view

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import net.daldetra.apcore.images.PicassoProvider

class PhotoPagerAdapter(val photos: List<SlideShowPhoto>, val clickListener: SlideShowClickListener) :
        RecyclerView.Adapter<PhotoPagerAdapter.PhotoViewHolder>() {

    class PhotoViewHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    override fun getItemCount() = photos.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
        val imageView = GradientOverlayView(parent.context)
        imageView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        // Darkens the lowest 40% of each page.
        imageView.setGradient(0.6f, 1f)
        return PhotoViewHolder(imageView)
    }

    override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
        // A recycled holder gets a new load for the photo it is now bound to.
        PicassoProvider.get().load(photos[position].url).into(holder.imageView)
        // The position captured at bind time is passed on when the page is tapped.
        holder.imageView.setOnClickListener { clickListener.onPhotoClick(position) }
    }
}
