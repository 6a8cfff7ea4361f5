/*
 * Shows a looping horizontal photo pager that fetches each photo before showing it, or an
 * empty-state message when nothing can be shown. Calling setSlideShowPhotos assigns photos, whose
 * setter starts the chain: the first photo is fetched through Picasso and put into a
 * PhotoPagerAdapter, then the rest are fetched by a DownloadPhotosTask on a single-thread executor
 * and merged back on the UI thread. The downloadedPhotos list is shared with the adapter, so new
 * entries show up after notifyDataSetChanged. Auto-scroll can be requested at any time and starts
 * once at least two photos are ready. After cleanup, late download callbacks are ignored.
 */
package net.daldetra.apcore.ui.view

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.lsjwzh.widget.recyclerviewpager.LoopRecyclerViewPager
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.R
import net.daldetra.apcore.images.PicassoProvider
import net.daldetra.aputils.models.APPhoto
import java.util.ArrayList
import java.util.Collections
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executors

class SlideShowView : FrameLayout, SlideShowClickListener {

    lateinit var recyclerViewPager: LoopRecyclerViewPager
    lateinit var progressSpinner: ProgressBar

    private var photos: Collection<SlideShowPhoto>? = null
        set(value) {
            // Assigning a new collection starts the whole download chain at once, so it needs
            // setup to have run first.
            field = value
            downloadFirstPhoto()
        }
    var downloadedPhotos = Collections.synchronizedList(ArrayList<SlideShowPhoto>())
    var timer: Timer? = null
    var clickListener: SlideShowClickListener? = null
    /**
     * Set by cleanup; both download callbacks check it and return early, so late results never
     * touch the views.
     */
    var cleanupCalled = false
    var emptyResId: Int? = null
    var emptyTitle: String? = null
    var emptyMessage: String? = null
    var emptyTintColor: Int? = null
    var lifecycleCallbacks : SlideShowLifecycleCallbacks? = null
    /**
     * Runs DownloadPhotosTask off the UI thread; cleanup shuts it down.
     */
    val executor = Executors.newSingleThreadExecutor()

    /**
     * Remembers an auto-scroll request made before two photos were ready, so onRemainingDownloaded
     * can start it later.
     */
    private var shouldStartAnimation = false

    constructor(context: Context) : super(context) {
        setup()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setup()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        setup()
    }

    fun setup() {
        recyclerViewPager = LoopRecyclerViewPager(context)
        var params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        addView(recyclerViewPager, params)

        params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER
        progressSpinner = ProgressBar(context, null, android.R.attr.progressBarStyleSmall)
        progressSpinner.visibility = View.GONE
        addView(progressSpinner, params)

        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        recyclerViewPager.setTriggerOffset(0.15f)
        recyclerViewPager.setFlingFactor(0.25f)
        recyclerViewPager.layoutManager = layoutManager
        recyclerViewPager.setHasFixedSize(true)
        isLongClickable = true
        // Placeholder adapter until the first photo is downloaded.
        recyclerViewPager.adapter = EmptyPagerAdapter()
    }

    /**
     * Views are stacked in the order they are added, each drawn above the previous one: the
     * gradient overlay with an optional image, then an optional tint layer, then the centered
     * title and message on top.
     */
    fun setEmpty() {
        val overlay = GradientOverlayView(context)
        overlay.setGradient(0f, 1f)
        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        addView(overlay, params)
        emptyResId?.let {
            Picasso.get().load(it).into(overlay)
        }
        emptyTintColor?.let {
            val view = View(context)
            view.setBackgroundColor(ContextCompat.getColor(context, it))
            addView(view, params)
        }

        val messageContainer = LinearLayout(context)
        messageContainer.orientation = LinearLayout.VERTICAL

        val title = TextView(context)
        title.setTextColor(ContextCompat.getColor(context, R.color.white))
        title.text = emptyTitle
        title.gravity = Gravity.CENTER
        title.setTypeface(null, Typeface.BOLD)

        val message = TextView(context)
        message.setTextColor(ContextCompat.getColor(context, R.color.white))
        message.text = emptyMessage
        message.gravity = Gravity.CENTER

        val textParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        messageContainer.addView(title, textParams)
        messageContainer.addView(message, textParams)

        val containerParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        containerParams.gravity = Gravity.CENTER
        addView(messageContainer, containerParams)
    }

    /**
     * Downloads the first photo then the remaining photos.
     * Starts a requested animation once the images are downloaded and the pager adapter is populated.
     */
    fun downloadFirstPhoto() {
        // The first photo is fetched alone only when the collection is non-empty and nothing is
        // downloaded yet. Every other case goes straight to onPhotoFirstDownloaded(null), which
        // moves on to the remaining photos.
        photos?.let { photos ->
            if (photos.isNotEmpty() && downloadedPhotos.size == 0) {
                val photo = photos.first()
                progressSpinner.visibility = View.VISIBLE
                PicassoProvider.get().load(photo.url).fetch(object : Callback {
                    override fun onSuccess() {
                        progressSpinner.visibility = View.GONE
                        onPhotoFirstDownloaded(photo)
                    }

                    // A failed first photo still moves on to the remaining downloads, so one bad
                    // URL does not stop the slideshow.
                    override fun onError(e: Exception) {
                        progressSpinner.visibility = View.GONE
                        onPhotoFirstDownloaded(null)
                        timber.log.Timber.i("Error downloading photo: ${photo.url}")
                    }
                })
                return
            }
        }
        onPhotoFirstDownloaded(null)
    }

    fun downloadRemaining() {
        photos?.let {
            if (it.size > 1) {
                // Skips the first photo, which downloadFirstPhoto already handled. For example,
                // with 4 photos the range is 1..3, so three photos go to the task.
                val downloadTask = DownloadPhotosTask(it.toTypedArray().slice(1..it.size - 1), object : DownloadPhotosTaskListener {
                    override fun onComplete(photos: List<SlideShowPhoto>) {
                        (context as? Activity)?.runOnUiThread {
                            onRemainingDownloaded(photos)
                        }
                    }
                })
                executor.submit(downloadTask)
                return
            }
        }
        onRemainingDownloaded(listOf())
    }

    fun onRemainingDownloaded(photos: Collection<SlideShowPhoto>) {
        if (cleanupCalled) return

        photos.forEach {
            // Skips photos that are already in the list, so a photo delivered twice is not shown
            // twice.
            if (!downloadedPhotos.contains(it)) {
                downloadedPhotos.add(it)
            }
        }
        lifecycleCallbacks?.onPhotosDownloaded(downloadedPhotos.size)

        if (downloadedPhotos.size == 0) {
            // An empty photo collection gets the upload prompt. Any other case with nothing
            // downloaded, including a null collection, gets the connection message.
            if (this.photos?.size == 0) {
                emptyMessage = "Upload a photo on ${AppSession.Session.app!!.defaultSport.displayName}"
                emptyTitle = "Add Your Masterpiece"
            } else {
                emptyTitle = "No Internet Connection"
                emptyMessage = "Don't worry, GPS and map functionality always works!"
            }
            setEmpty()
        } else {
            if (recyclerViewPager.adapter !is PhotoPagerAdapter) {
                recyclerViewPager.adapter = PhotoPagerAdapter(downloadedPhotos, this)
            }
            // The photos added above are shown by an adapter that already holds this list.
            recyclerViewPager.adapter?.notifyDataSetChanged()
            // Starts an auto-scroll that was requested earlier but deferred.
            if (shouldStartAnimation) {
                startAnimation()
            }
        }
    }

    fun onPhotoFirstDownloaded(photo: SlideShowPhoto?) {
        if (cleanupCalled) return

        photo?.let {
            downloadedPhotos.add(it)
            // The adapter keeps a reference to downloadedPhotos, so later additions reach it
            // through notifyDataSetChanged.
            recyclerViewPager.adapter = PhotoPagerAdapter(downloadedPhotos, this)
        }
        downloadRemaining()
    }

    override fun onPhotoClick(position: Int) {
        clickListener?.onPhotoClick(position)
    }

    fun setSlideShowPhotos(photos: Collection<APPhoto>) {
        try {
            this.photos = photos.map {
                // Each photo URL depends on the session sport. An IllegalStateException raised
                // while mapping is logged, and photos stays unchanged.
                SlideShowPhoto(AppSession.Session.sport!!.let{ sport -> it.imageUrl(sport) }, it.id)
            }
        } catch (e: IllegalStateException) {
            timber.log.Timber.e(e, "Error setting slideshow photos")
        }
    }

    fun startAnimation() {
        // With fewer than two photos, a running timer, or after cleanup, no timer is made and the
        // request is only remembered.
        if (downloadedPhotos.size > 1 && timer == null && !cleanupCalled) {
            timer = Timer()
            timer?.let {
                val task = object : TimerTask() {
                    override fun run() {
                        // TimerTask runs on the Timer's own thread, so the scroll is posted to the
                        // view's UI thread. The pager loops, so moving one position forward keeps
                        // cycling.
                        recyclerViewPager.post { recyclerViewPager.smoothScrollToPosition(recyclerViewPager.currentPosition + 1) }
                    }
                }
                // The first step comes after ANIMATE_PERIOD, and later steps follow every
                // ANIMATE_PERIOD.
                it.schedule(task, ANIMATE_PERIOD, ANIMATE_PERIOD)
            }
        } else {
            shouldStartAnimation = true
        }
    }

    fun stopAnimation() {
        timer?.cancel()
        timer = null
        // Clearing the flag stops a later download from restarting the auto-scroll.
        shouldStartAnimation = false
    }

    fun cleanup() {
        cleanupCalled = true
        stopAnimation()
        // shutdown does not interrupt a task that is already running. Its result is then ignored
        // because cleanupCalled is set.
        executor.shutdown()
    }

    companion object {
        /**
         * Auto-scroll interval in milliseconds.
         */
        val ANIMATE_PERIOD: Long = 3000
    }
}
