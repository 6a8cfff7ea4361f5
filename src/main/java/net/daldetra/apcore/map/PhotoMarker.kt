/*
 * Wraps a map Marker as a Picasso Target that loads a photo thumbnail and turns it into the
 * marker's icon. The marker starts hidden and becomes visible only after a loaded bitmap has been
 * set as its icon. Changing selected calls updateIcon again: when a selected icon resource id
 * exists, the selected state uses that resource directly, and otherwise the thumbnail is reloaded
 * and styled by the icon generator according to the selection flag.
 */
package net.daldetra.apcore.map

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import timber.log.Timber
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import net.daldetra.apcore.images.PicassoProvider

class PhotoMarker(val iconGenerator: PhotoIconGenerator, val marker: Marker, val thumbUrl: String, val id: Int): Target {
    var selected = false
        set(value) {
            if (field != value) {
                field = value
                updateIcon()
            }
        }

    init {
        // The setVisible(true) counterpart runs only in onBitmapLoaded.
        marker.setVisible(false)
        updateIcon()
    }

    fun updateIcon() {
        // Use the thumbnail unless a dedicated selected icon is available
        if (selected && iconGenerator.selectedIconId == null || !selected) {
            val uri = Uri.parse(thumbUrl)
            PicassoProvider.get().load(uri).into(this)
        } else {
            try {
                marker.setIcon(BitmapDescriptorFactory.fromResource(iconGenerator.selectedIconId!!))
            } catch (e: IllegalArgumentException) {
                // The log text treats this exception as the marker having been removed from the
                // map.
                Timber.w(e, "Error setting marker icon, marker is no longer on map")
            }
        }
    }

    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
        // On failure the marker only logs and stays hidden.
        Timber.i("Photo load file for photo $thumbUrl")
    }

    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
    }

    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
        if (bitmap == null)
            return

        try {
            // Selection is checked again here because it may have changed while the load was
            // running.
            if (selected && iconGenerator.selectedIconId == null || !selected) {
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(iconGenerator.generateIcon(bitmap, selected)))
            } else {
                marker.setIcon(BitmapDescriptorFactory.fromResource(iconGenerator.selectedIconId!!))
            }

            // This is reached only after setIcon succeeds, so a marker whose icon throws stays
            // hidden.
            marker.setVisible(true)
        } catch (e: IllegalArgumentException) {
        }
    }
}
