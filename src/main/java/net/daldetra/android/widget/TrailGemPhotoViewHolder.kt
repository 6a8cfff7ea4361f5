/*
 * Extends the rating holder to show the highest-scored photo: photos are sorted by scoreAvg
 * descending and the first one's image for the session sport is loaded with Picasso.
 */
package net.daldetra.android.widget

import android.view.View
import android.widget.ImageView
import com.trailrunproject.android.R
import io.realm.RealmList
import io.realm.Realm
import io.realm.Sort
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.images.PicassoProvider
import net.daldetra.apcore.models.Photo

open class TrailGemPhotoViewHolder(view: View) : TrailGemViewHolder(view) {

    override fun bindItem(photos: RealmList<Photo>, scoreAvg: Float, scoreCount: Int, realm: Realm) {
        super.bindItem(photos, scoreAvg, scoreCount, realm)

        val photoView = view.findViewById<ImageView>(R.id.photoView)

        val best = photos.sort("scoreAvg", Sort.DESCENDING)

        // An empty photo list falls back to the placeholder drawable; a null session sport throws
        // at the !!.
        best.firstOrNull()?.let {
            PicassoProvider.get().load(it.imageUrl(AppSession.Session.sport!!)).into(photoView)
        } ?: run {
            photoView.setImageResource(R.drawable.placeholder)
        }
    }
}
