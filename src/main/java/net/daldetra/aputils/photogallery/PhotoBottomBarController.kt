/*
 * Drives a photo viewer's bottom bar, which switches between a caption panel and a rating panel.
 * Implementers supply the view references plus updateProfile and updateUserRating. updateBottomBar
 * fills the caption, community stars and count for each photo and registers this controller as the
 * listener of the caption panel and the editable stars. Those views then report back through the
 * listener methods, which toggle panels or animate the toggle indicator. Every view is nullable,
 * so each step is skipped when its view is absent.
 */
package net.daldetra.aputils.photogallery

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import net.daldetra.aputils.R
import net.daldetra.aputils.models.APPhoto
import net.daldetra.aputils.models.RatablePhoto
import net.daldetra.aputils.models.UserRepresentable
import net.daldetra.aputils.widget.ExpandablePanel
import net.daldetra.aputils.widget.starview.StarView

interface PhotoBottomBarController : ExpandablePanel.OnExpandListener, StarView.RatingChangedListener {

    var captionView: ExpandablePanel?
    var captionContainer: View?
    var ratePhotoButton: Button?
    var rateContainer: View?
    var countTextView: TextView?
    var starsView: StarView?
    var editableStarView: StarView?
    var toggleImageView: ImageView?
    var profileImageView: ImageView?
    var captionTextView: TextView?

    fun toggleRate() {
        // The caption container's visibility serves as the toggle state: if it is visible, the bar
        // switches to rating mode, otherwise back to the caption.
        if (captionContainer?.visibility == View.VISIBLE) {
            rateContainer?.alpha = 1f
            ratePhotoButton?.text = ratePhotoButton?.context?.getString(R.string.photo_cancel_rating)
            // The visibility swap runs only in the end action, after the 250 ms fade completes.
            captionContainer?.animate()?.alpha(0f)?.setDuration(250)?.withEndAction {
                captionView?.visibility = View.GONE
                rateContainer?.visibility = View.VISIBLE
            }
        } else {
            captionContainer?.alpha = 1f
            ratePhotoButton?.text = ratePhotoButton?.context?.getString(R.string.rate_photo_title)
            rateContainer?.animate()?.alpha(0f)?.setDuration(250)?.withEndAction {
                captionView?.visibility = View.VISIBLE
                rateContainer?.visibility = View.GONE
            }
        }
    }

    /**
     * Update the caption and other magic
     */
    fun updateBottomBar(photo: APPhoto) {
        this.profileImageView?.setImageResource(R.drawable.unknown_avater)
        this.updateProfile(photo.contributor)

        // For example, title "Sunset", attribution "At dusk" and display name "X" give "Sunset\nAt
        // dusk - X". A null title with no extras gives an empty caption.
        var caption = photo.title ?: ""
        val descr = photo.attribution
        if (descr != null && descr.isNotEmpty()) {
            caption += "\n" + descr
        }
        val usr = photo.contributor
        if (usr != null) {
            val displayName = usr.displayName
            if (displayName != null && displayName.isNotEmpty()) {
                caption += " - " + displayName
            }
        }

        this.captionTextView?.text = caption
        this.captionView?.setExpanded(false)
        this.captionView?.setExpandListener(this)


        if (photo is RatablePhoto) {
            this.starsView?.visibility = View.VISIBLE
            this.starsView?.rating = photo.rating
            // The count appears only when positive: 12 shows "(12)", while 0 clears the text.
            this.countTextView?.text = if (photo.ratingCount > 0) "(" + photo.ratingCount + ")" else null
        } else {
            this.starsView?.visibility = View.GONE
            this.countTextView?.text = null
        }

        // If the caption container is GONE, toggleRate takes its else branch and fades the rating
        // panel out.
        if (this.captionContainer?.visibility == View.GONE) {
            this.toggleRate()
        }

        // The editable stars restart at 0 for every photo shown.
        this.editableStarView?.rating = 0f
        this.editableStarView?.setRatingChangedListener(this)
        this.starsView?.ratingStyle = StarView.RatingStyle.Community
    }

    override fun onCollapse(handle: View, content: View) {
        // The indicator rotates back from the 180 degrees set in onLayout over 250 ms, then fades
        // out over 500 ms.
        toggleImageView?.animate()?.rotation(0f)?.setDuration(250)?.withEndAction { toggleImageView?.animate()?.alpha(0f)?.setDuration(500) }
    }

    override fun onExpand(handle: View, content: View) {
    }

    /**
     * Update the profile image
     */
    fun updateProfile(user: UserRepresentable?)

    /**
     * Handle a rating the user entered
     */
    fun updateUserRating(rating: Float, fromUser: Boolean)

    /**
     * Show the toggle indicator only when the gallery is expandable
     */
    override fun onLayout(canExpand: Boolean) {
        if (canExpand) {
            toggleImageView?.alpha = 1f
            toggleImageView?.rotation = 180f
        } else {
            toggleImageView?.alpha = 0f
        }
    }

    override fun ratingChanged(rating: Float, fromUser: Boolean) {

        // A rating change while the caption container is GONE toggles the panels first, then
        // reaches updateUserRating.
        if (this.captionContainer?.visibility == View.GONE) {
            this.toggleRate()
        }

        this.updateUserRating(rating, fromUser)
    }
}
