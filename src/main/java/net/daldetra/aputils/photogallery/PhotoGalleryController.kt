/*
 * An abstract Conductor controller that pages through a list of photos in a ViewPager, with top
 * and bottom bars for the title, caption and rating. Each page gets its own child router, whose
 * root is a detail controller supplied by the subclass. onCreateView binds the views and builds
 * the adapter, onAttach connects the adapter, onDetach disconnects it and drops the photo list,
 * and onDestroyView releases every view reference. Photos arrive through updatePhotos, which
 * refreshes the adapter, jumps to currentIndex and refreshes the bottom bar and title. Rating
 * changes go through ratingChanged into updateUserRating, which shows the user's rating or else
 * the photo's community rating.
 */
package net.daldetra.aputils.photogallery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.support.RouterPagerAdapter
import net.daldetra.aputils.R
import net.daldetra.aputils.models.APPhoto
import net.daldetra.aputils.models.RatablePhoto
import net.daldetra.aputils.widget.ExpandablePanel
import net.daldetra.aputils.widget.starview.StarView

/**
 * Handles page changes, bottom-bar callbacks and detail clicks itself, so a subclass only has to
 * supply the per-page detail controller.
 */
abstract class PhotoGalleryController(args: Bundle) : Controller(args),
                                                      ViewPager.OnPageChangeListener,
                                                      PhotoBottomBarController,
                                                      PhotoDetailController.PhotoGalleryClickListener {

    /**
     * Called for each page router that has no root yet; the result is tagged, then given that
     * page's photo and this controller as its click listener.
     */
    abstract fun getDetailController(): PhotoDetailController

    var viewPager: ViewPager? = null
    var pageAdapter: RouterPagerAdapter? = null
    var topBar: View? = null
    var bottomBar: View? = null
    var titleTextView: TextView? = null

    override var captionTextView: TextView? = null
    override var profileImageView: ImageView? = null
    override var captionView: ExpandablePanel? = null
    override var toggleImageView: ImageView? = null
    override var starsView: StarView? = null
    override var countTextView: TextView? = null
    override var captionContainer: View? = null
    override var rateContainer: View? = null
    override var ratePhotoButton: Button? = null
    override var editableStarView: StarView? = null

    private var photos: List<APPhoto>? = null
    /**
     * Read from the constructor args, so it is 0 when the key is absent; page selection changes
     * it, and updatePhotos and currentPhoto read it.
     */
    var currentIndex: Int = args.getInt(PHOTO_INDEX_KEY)

    protected override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_photo_gallery, container, false)

        viewPager = view.findViewById(R.id.view_pager)
        // The page gap comes from the unit4 dimension, truncated to whole pixels.
        viewPager?.pageMargin = container.context.resources.getDimension(R.dimen.unit4).toInt()
        pageAdapter = object : RouterPagerAdapter(this) {

            // The root is set only once per router, so a reused router keeps its detail
            // controller, but setPhoto runs on every bind so the page shows the photo at this
            // position; nothing happens while photos is null.
            override fun configureRouter(router: Router, position: Int) {
                val photo = photos?.get(position)
                if (photo != null) {
                    if (!router.hasRootController()) router.setRoot(
                            RouterTransaction.with(getDetailController())
                                    .tag(PHOTO_DETAIL_CONTROLLER_TAG))

                    (router.getControllerWithTag(PHOTO_DETAIL_CONTROLLER_TAG) as? PhotoDetailController)
                            ?.run {
                                setPhoto(photo)
                                setPhotoGalleryClickListener(this@PhotoGalleryController)
                            }
                }
            }

            // Stays 0 while photos is null, so the pager shows no pages until updatePhotos
            // supplies a list.
            override fun getCount(): Int {
                return photos?.size ?: 0
            }
        }


        topBar = view.findViewById(R.id.top_bar)
        bottomBar = view.findViewById(R.id.bottom_bar)
        titleTextView = view.findViewById(R.id.title_text_view)

        profileImageView = view.findViewById(R.id.profile_image_view)
        captionTextView = view.findViewById(R.id.caption_text_view)
        captionView = view.findViewById(R.id.caption_view)
        toggleImageView = view.findViewById(R.id.toggle_image_view)
        starsView = view.findViewById(R.id.stars_view)
        starsView?.isEditable = false
        countTextView = view.findViewById(R.id.count_text_view)

        ratePhotoButton = view.findViewById(R.id.rate_photo_button)
        ratePhotoButton?.setOnClickListener { toggleRate() }

        // Uses the same view id as captionView; ratingChanged reads this view's visibility.
        captionContainer = view.findViewById(R.id.caption_view)
        rateContainer = view.findViewById(R.id.rate_container)

        editableStarView = view.findViewById(R.id.editable_rating_view)

        view.findViewById<View>(R.id.clear_button).setOnClickListener {
            // A rating of 0 means no user rating, so updateUserRating falls back to the community
            // rating.
            ratingChanged(0F, true)
        }

        viewPager?.addOnPageChangeListener(this)

        view.findViewById<View>(R.id.close_button).setOnClickListener {
            // Pops only when the backstack has an entry.
            if (!router.backstack.isEmpty()) {
                router.popCurrentController()
            }
        }

        return view
    }

    protected override fun onAttach(view: View) {
        super.onAttach(view)
        // The adapter is set here and removed in onDetach, so pages are bound only while this
        // controller is attached.
        viewPager?.adapter = pageAdapter
    }

    override fun onPageSelected(position: Int) {
        // Kept in step with the visible page so that currentPhoto, the title and the bottom bar
        // follow swipes.
        currentIndex = position

        photos?.get(position)?.run { updateBottomBar(this) }
        updateTitle(position)
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    protected override fun onDetach(view: View) {
        super.onDetach(view)

        viewPager?.adapter = null
        // With photos cleared, getCount returns 0, so updatePhotos must run again after the next
        // attach.
        photos = null
    }

    override fun onExpand(handle: View, content: View) {

    }

    override fun onCollapse(handle: View, content: View) {
        // Rotates the toggle back to 0 degrees over 250 ms, then fades it out over 500 ms.
        toggleImageView?.animate()?.rotation(0F)?.setDuration(250)?.withEndAction(
                Runnable {
                    toggleImageView?.animate()?.alpha(0F)?.setDuration(500)
                })

    }

    override fun onLayout(canExpand: Boolean) {
        // An expandable caption shows the toggle fully opaque and turned 180 degrees; otherwise
        // the toggle is hidden.
        if (canExpand) {
            toggleImageView?.alpha = 1F
            toggleImageView?.rotation = 180F
        } else {
            toggleImageView?.alpha = 0F
        }
    }

    override fun updateUserRating(rating: Float, fromUser: Boolean) {
        // For example, 3.5 shows the user style with 3.5 stars, while 0 or below shows the current
        // photo's community rating if it is a RatablePhoto, or else 0 with the unrated
        // description.
        if (rating > 0) {
            starsView?.ratingStyle = StarView.RatingStyle.User

            starsView?.rating = rating
            starsView?.contentDescription = view?.context?.getString(R.string.rating_stars_user_desc,
                                                                   rating)

        } else {
            // No user rating: fall back to the community rating of the current photo
            starsView?.ratingStyle = StarView.RatingStyle.Community

            val photo = currentPhoto
            if (photo is RatablePhoto) {
                starsView?.rating = photo.rating
                starsView?.contentDescription = view?.context?.getString(R.string.rating_stars_desc,
                                                                        photo.rating)
            } else {
                starsView?.rating = 0F
                starsView?.contentDescription = view?.context?.getString(R.string.rating_stars_unrated_desc)
            }
        }
    }

    override fun ratingChanged(rating: Float, fromUser: Boolean) {
        // Switch back from the caption to the rating panel if the caption is hidden
        if (captionContainer?.visibility == View.GONE) {
            toggleRate()
        }

        updateUserRating(rating, fromUser)
    }

    override fun onPhotoClick() {
        updateControlsVisibility()
    }

    fun updatePhotos(photos: List<APPhoto>) {
        this.photos = photos
        pageAdapter?.notifyDataSetChanged()
        viewPager?.setCurrentItem(currentIndex, false)

        // Skips out-of-range indexes; for example, currentIndex 5 with 3 photos leaves the bar and
        // title untouched.
        if (this.photos != null && currentIndex < this.photos!!.size) {
            updateBottomBar(this.photos!![currentIndex])
            updateTitle(currentIndex)
        }
    }

    protected override fun onDestroyView(view: View) {
        super.onDestroyView(view)

        viewPager = null
        pageAdapter = null
        topBar = null
        bottomBar = null
        titleTextView = null
        captionTextView = null
        profileImageView = null
        captionView = null
        toggleImageView = null
        starsView = null
        countTextView = null
        captionContainer = null
        rateContainer = null
        ratePhotoButton = null
        editableStarView = null
    }

    fun updateTitle(position: Int) {
        // Shows a 1-based position; for example, position 0 with 4 photos reads "1 of 4", and with
        // no photos the total is 0.
        titleTextView?.text = "${position + 1} of ${photos?.size ?: 0}"
    }

    val currentPhoto: APPhoto?
        get() = photos?.get(currentIndex)

    fun updateControlsVisibility() {
        // Fade the bars in when hidden, out otherwise
        var newAlpha = 0F
        // Only an alpha of exactly 0 counts as hidden, so a tap during a fade-in (alpha 0.4, say)
        // fades the bars back out.
        if (topBar?.alpha == 0F) {
            newAlpha = 1F
        }

        topBar?.animate()?.setDuration(250)?.alpha(newAlpha)
        bottomBar?.animate()?.setDuration(250)?.alpha(newAlpha)
    }

    companion object {

        /**
         * Tag used to find the detail controller inside each page router.
         */
        const val PHOTO_DETAIL_CONTROLLER_TAG = "PHOTO_DETAIL_CONTROLLER"
        const val PHOTO_INDEX_KEY = "PHOTO_INDEX"
    }
}
