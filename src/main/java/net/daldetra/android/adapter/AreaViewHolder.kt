/*
 * Renders one package row in a RecyclerView list: title, photo, trail length, update status, and a
 * set of buttons chosen from the package's state. bindPackage runs the steps in order. It first
 * resets visibility and disposes any earlier progress subscription. It then asks
 * PackageSyncManager for an active sync task and shows either progress or the buttons for the
 * state. Last, it fills in the package info and wires clicks to the Listener in callbacks. While
 * syncing, the holder subscribes to the task's progress and returns that Disposable to the caller,
 * and it also disposes it itself on the next bind.
 */
package net.daldetra.android.adapter

import android.graphics.PorterDuff
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.squareup.picasso.Callback
import com.trailrunproject.android.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.text.DateFormat
import java.text.NumberFormat
import kotlin.math.roundToInt
import net.daldetra.aputils.log.Logger
import net.daldetra.android.controller.Events
import net.daldetra.android.safeDispose
import net.daldetra.android.widget.WidgetUtils
import net.daldetra.apcore.images.PicassoProvider
import net.daldetra.apcore.models.Package
import net.daldetra.apcore.sync.packagesync.PackageSyncManager
import net.daldetra.apcore.sync.packagesync.PackageSyncTask
import net.daldetra.aputils.models.PackageRecord
import net.daldetra.aputils.models.PackageState
import net.daldetra.aputils.models.PackageStatus
import net.daldetra.aputils.models.PackageStatusUtils
import org.greenrobot.eventbus.EventBus

class AreaViewHolder(val view: View): RecyclerView.ViewHolder(view) {

    private val titleTextView: TextView = view.findViewById(R.id.titleTextView)
    private val trailTextView: TextView = view.findViewById(R.id.trailMilesTextView)
    private val statusTextView: TextView = view.findViewById(R.id.statusTextView)
    val areaImage: ImageView = view.findViewById(R.id.areaImage)
    private val downloadButton: Button = view.findViewById(R.id.downloadAreaButton)
    private val gotoButtonDark: Button = view.findViewById(R.id.gotoButtonDark)
    val progressBar: ProgressBar = view.findViewById(R.id.progressBar)
    private val progressContainer: View = view.findViewById(R.id.progressContainer)
    val progressText: TextView = view.findViewById(R.id.syncProgressTextView)
    private var deleteButton: Button = view.findViewById(R.id.deleteButton)
    private var updateButton: Button = view.findViewById(R.id.updateButton)

    var callbacks: Listener? = null

    var packageId: Int? = null

    private var packageProgressDisposable: Disposable? = null

    /**
     * Returns the progress subscription, which is non-null only when the sync branch ran
     * renderSyncing; otherwise it is null because the old one was cleared above.
     */
    fun bindPackage(p: Package, isFirstItem: Boolean, isLastItem: Boolean, theme: Theme, callbacks: Listener): Disposable? {

        this.callbacks = callbacks

        packageId = p.getId()

        itemView.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.ap_area_dark_background_color))
        // Both enum values are covered, so this always overrides the dark color set on the line
        // above.
        when (theme) {
            Theme.Dark -> itemView.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.ap_area_dark_background_color))
            Theme.Light -> itemView.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.ap_very_light_gray_backgrounds_and_text))
        }

        val pkg: PackageRecord = p

        val isInstalled = PackageStatusUtils.isInstalled(pkg)

        resetVisibility(isInstalled)

        // If we have an active sync task, show it and wait for updates on the progress.

        val syncTask = PackageSyncManager.getSyncTask(p.getId())

        // A recycled holder may still be subscribed to another package's sync task, so that
        // subscription is dropped before rebinding, or its progress would keep writing into this
        // row.
        packageProgressDisposable?.apply { safeDispose() }
        packageProgressDisposable = null

        // Set to true only in the Selected branch; it controls whether tapping the row opens the
        // package, so a row that is syncing or Available ignores taps.
        var installed = false

        // Needs both an active task and an installed package; a task for a package that is not
        // installed falls through to the state checks below.
        if (syncTask != null && PackageStatusUtils.isInstalled(pkg)) {
            // Render based on the sync task
            renderSyncing(p, syncTask, true)
        } else if (PackageStatusUtils.getState(pkg) == PackageState.Available) {
            // Show the download button
            downloadButton.visibility = View.VISIBLE
            statusTextView.visibility = View.GONE

        } else if (PackageStatusUtils.getState(pkg) == PackageState.Selected) {
            // Show the delete and update buttons
            deleteButton.visibility = View.VISIBLE
            updateButton.visibility = View.VISIBLE
            statusTextView.visibility = View.VISIBLE

            // A null status shows the trail length and goto button with the download button
            // hidden, while Errored shows the download button next to delete and update.
            if (PackageStatusUtils.getStatus(pkg) == null) {
                downloadButton.visibility = View.INVISIBLE
                trailTextView.visibility = View.VISIBLE
                gotoButtonDark.visibility = View.VISIBLE
            } else if (PackageStatusUtils.getStatus(pkg) == PackageStatus.Errored) {
                downloadButton.visibility = View.VISIBLE
            }

            installed = true
        }

        val areaCell = view.findViewById<MaterialCardView>(R.id.areaCell)

        WidgetUtils.adjustListItemMargins(areaCell, isFirstItem, isLastItem)

        showPackageInfo(p)

        wireButtons(p, installed)

        return packageProgressDisposable
    }

    fun wireButtons(p: Package, installed: Boolean) {

        val id = p.getId()

        // Each lambda captures the id at wiring time but reads callbacks when clicked, so a null
        // listener makes the click do nothing.
        downloadButton.setOnClickListener { callbacks?.packageDownloadSelected(id) }

        gotoButtonDark.setOnClickListener { callbacks?.packageGotoSelected(id) }

        deleteButton.setOnClickListener { callbacks?.packageDeleteSelected(id) }

        updateButton.setOnClickListener { callbacks?.packageUpdateSelected(id) }

        itemView.setOnClickListener {

            // If installed, open. If not, do nothing.
            if (installed) {
                EventBus.getDefault().post(Events.GotoPackageEvent(id))
            }
        }

    }

    fun showPackageInfo(p: Package) {

        titleTextView.text = p.getTitle()

        // Show the area photo or the placeholder

        val showPlaceholderImage = {
            areaImage.setImageResource(R.drawable.placeholder)
        }

        // A null or empty URL shows the placeholder, and a failed Picasso load logs and falls back
        // to it; on success Picasso has already set the image, so onSuccess has nothing to do.
        p.getPhotoUrl()?.apply {
            if (this.isNotEmpty()) {
                val title = p.getTitle()
                PicassoProvider.get().load(this).into(areaImage, object : Callback {
                    override fun onSuccess() {}
                    override fun onError(e: Exception) {
                        // this@apply is the photo URL string, not the callback object.
                        Logger.error("Error loading area photo for $title from ${this@apply}")
                        showPlaceholderImage()
                    }
                })
            } else {
                showPlaceholderImage()
            }
        } ?: showPlaceholderImage()

        trailTextView.text = lengthOfTrails(p)

        // The build date is only shown for Selected packages, which are the ones whose status text
        // bindPackage makes visible.
        if (PackageStatusUtils.getState(p) == PackageState.Selected) {
            statusTextView.text = lastUpdatedDate(p)
        }
    }

    /**
     * Formats the build date with the locale's short date style, prefixed with "Updated".
     */
    fun lastUpdatedDate(p: Package): String {
        p.getBuildDate().apply {
            return "Updated " + DateFormat.getDateInstance(DateFormat.SHORT).format(this)
        }
        return ""
    }

    /**
     * The integer formatter rounds the miles and groups digits by locale, so 16093.4 m gives "10
     * miles of trail" and 1,609,340 m gives "1,000 miles of trail".
     */
    fun lengthOfTrails(p: Package): String {
        val num = NumberFormat.getIntegerInstance()
        num.isGroupingUsed = true
        // Meters to miles
        return num.format(p.getLengthOfAllTrails() / 1609.34) + " miles of trail"
    }

    /**
     * bindPackage always passes true for showProgress, so the progress container is shown there;
     * the subscription is stored in packageProgressDisposable for bindPackage to return.
     */
    fun renderSyncing(p: Package, task: PackageSyncTask, showProgress: Boolean) {

        // Hide as many buttons and progress bar according to what we want to show
        // with a progress bar
        downloadButton.visibility = View.GONE
        statusTextView.visibility = View.INVISIBLE

        trailTextView.text = lengthOfTrails(p)

        // Set the progress bar color
        progressBar.indeterminateDrawable.setColorFilter(ContextCompat.getColor(itemView.context, R.color.gray2),
            PorterDuff.Mode.SRC_IN)

        // showProgress indicates that we're going to show a progress bar, so show
        // it on the download
        progressContainer.visibility = if (showProgress) View.VISIBLE else View.GONE

        // Subscribe to the progress on this task.

        packageProgressDisposable = task.progressFlowable().observeOn(AndroidSchedulers.mainThread())
            .subscribe{
                // Progress values are scaled by 100 and rounded, so 0.456 becomes 46 and shows
                // "46%"; observeOn keeps these view updates on the main thread.
                val percentage = (it * 100f).roundToInt()
                progressBar.progress = percentage
                progressText.text = "$percentage%"
            }
    }

    /**
     * Hides the progress, goto, delete and update views so that each state branch in bindPackage
     * only has to show what it needs.
     */
    fun resetVisibility(isInstalled: Boolean) {

        progressContainer.visibility = View.GONE

        gotoButtonDark.visibility = View.INVISIBLE
        deleteButton.visibility = View.GONE
        updateButton.visibility = View.GONE

        // Only reset the progress bar value if we're not installed (which means we left
        // in a failure state, perhaps). Makes it look better when we bind the views
        // after the transaction completes and gets moved to the available section
        if (!isInstalled && progressBar.progress >= 99) {
            progressBar.progress = 0
            progressText.text = "0%"
        }
    }

    /**
     * The holder calls one method per button, each with the id of the bound package.
     */
    interface Listener {
        fun packageDownloadSelected(packageId: Int)
        fun packageDeleteSelected(packageId: Int)
        fun packageGotoSelected(packageId: Int)
        fun packageUpdateSelected(packageId: Int)
    }

    /**
     * Selects the row background color in bindPackage.
     */
    enum class Theme {
        Dark, Light
    }
}
