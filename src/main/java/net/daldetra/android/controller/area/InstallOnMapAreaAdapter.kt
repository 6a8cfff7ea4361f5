/*
 * Shows an install-on-map list whose first item is a dialog for one area package, the second a
 * header, and the rest one row per package from an InstallAreaResult. setData stops earlier
 * subscriptions, stores the result and redraws; until then the list is empty. Binding depends on
 * the holder type, and each progress subscription a holder returns is collected in
 * compositeDisposable so that cleanup can stop them together. The dialog button either marks the
 * package Selected in Realm and starts a sync, or hands navigation to the callbacks.
 */
package net.daldetra.android.controller.area

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.trailrunproject.android.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.realm.Realm

import net.daldetra.android.adapter.AreaViewHolder
import net.daldetra.android.safeDispose
import net.daldetra.android.widget.PopupLayout
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.getPackageRealm
import net.daldetra.apcore.models.Package
import net.daldetra.apcore.sync.packagesync.PackageSyncManager
import net.daldetra.aputils.models.PackageRecord
import net.daldetra.aputils.models.PackageState
import net.daldetra.aputils.models.PackageStatus
import net.daldetra.aputils.models.PackageStatusUtils

class InstallOnMapAreaAdapter(val context: Context, val callbacks: InstallOnMapAreaAdapterCallbacks) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), AreaViewHolder.Listener {
    var result: InstallAreaResult? = null
    /**
     * Holds every progress subscription returned by the view holders; emptied by cleanup, which
     * setData also calls.
     */
    val compositeDisposable = CompositeDisposable()
    /**
     * Overwritten each time a dialog item is bound, so it refers to the most recently bound dialog
     * view.
     */
    var dialogContainer: View? = null
    var dialogView: PopupLayout? = null

    /**
     * With 3 packages this gives 2 + 3 = 5 items; with a result but null packages it still shows
     * the dialog and header, and with no result it shows nothing.
     */
    override fun getItemCount(): Int {
        return result?.let {
            2 + (it.packages?.size ?: 0)
        } ?: 0
    }

    /**
     * Positions 0 and 1 are fixed, and every later position is a package row, which is why
     * onBindViewHolder subtracts 2 to index the package list.
     */
    override fun getItemViewType(position: Int) = when (position) {
        0 -> ViewType.Dialog.value
        1 -> ViewType.Header.value
        else -> ViewType.Row.value
    }

    /**
     * Nothing is bound while result is null, which matches getItemCount returning 0 in that state.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        result?.let {
            if (holder is DialogViewHolder) {
                dialogContainer = holder.view
                dialogView = dialogContainer?.findViewById(R.id.dialog)
                dialogView?.closeButton?.setOnClickListener { callbacks.closeCalled() }
                // When the result has no area package, the dialog keeps its layout defaults and
                // its button has no click handler.
                it.areaPackage?.let {

                    try {
                        val disposable = holder.bindPackage(it)
                        if (disposable != null) {
                            compositeDisposable.add(disposable)
                        }
                    } catch (e: Exception) {
                        timber.log.Timber.e(e, "Error binding package")
                    }

                    // The id and state are read at bind time, so a click acts on the state from
                    // the last bind: Available starts a download, and any other state opens the
                    // area.
                    val id = it.getId()
                    val state = PackageStatusUtils.getState(it)
                    holder.button.setOnClickListener {
                        if (state == PackageState.Available) {
                            packageDownloadSelected(id)
                        } else {
                            callbacks.gotoArea(id)
                        }
                    }
                }



            } else if (holder is HeaderViewHolder) {
                holder.allAreasButton.setOnClickListener { callbacks.allAreas() }
            } else if (holder is AreaViewHolder) {
                it.packages?.let {
                    // Area rows come after the dialog and header items
                    val index = position - 2
                    try {
                        // With 3 packages, position 2 gives index 0 (first) and position 4 gives
                        // index 2 (last), which lets the row style its ends.
                        val disposable = holder.bindPackage(it[index], index == 0, index == it.size-1, AreaViewHolder.Theme.Light, this)
                        if (disposable != null) {
                            compositeDisposable.add(disposable)
                        }
                    } catch (e: Exception) {
                        timber.log.Timber.e(e, "Error binding package")
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // Only values produced by getItemViewType arrive here, so fromValue always finds a match.
        val viewTypeFromValue = ViewType.fromValue(viewType)
        val inflater = LayoutInflater.from(context)
        return when (viewTypeFromValue) {
            ViewType.Dialog -> DialogViewHolder(inflater.inflate(R.layout.install_dialog_item, parent, false))
            ViewType.Header -> HeaderViewHolder(inflater.inflate(R.layout.install_on_map_header, parent, false))
            ViewType.Row -> AreaViewHolder(inflater.inflate(R.layout.area_item, parent, false))
        }
    }

    class HeaderViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val allAreasButton: View = view.findViewById(R.id.allAreasButton)
    }

    class DialogViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val titleTextView: TextView = view.findViewById(R.id.titleTextView)
        public val statusTextView: TextView = view.findViewById(R.id.statusTextView)
        public val progressBar: ProgressBar = view.findViewById(R.id.progressBar)
        public val button: Button = view.findViewById(R.id.actionButton)
        var packageId: Int = 0
        var size: Int = 0

        /**
         * Kept so that a recycled holder can stop its previous package's progress updates before
         * it subscribes for the next one.
         */
        var disposable: Disposable? = null

        /**
         * Returns null when the package has no running sync task, so the caller adds nothing to
         * the composite.
         */
        fun bindPackage(p: Package): Disposable? {
            this.packageId = p.getId()
            this.size = p.getSize()
            statusTextView.text = view.context.getString(R.string.install_area_dialog_desc)
            titleTextView.text = title(p)

            disposable?.safeDispose()
            disposable = null
            // A null title means no action is available, so the progress bar is shown in place of
            // the button.
            val buttonTitle = buttonTitle(p)
            buttonTitle?.let {
                button.visibility = View.VISIBLE
                button.text = buttonTitle
                progressBar.visibility = View.GONE
            } ?: run {
                button.visibility = View.GONE
                progressBar.visibility = View.VISIBLE
            }


            PackageSyncManager.getSyncTask(p.getId())?.let {
                disposable = it.progressFlowable()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer {  progress: Float ->
                            val percent = (progress * 100).toInt()
                            progressBar.progress = percent
                            val bytesString = humanReadableByteCount(size.toLong(), true)
                            statusTextView.text = "$percent% of $bytesString"
                        })
            }
            return disposable
        }

        /**
         * Formats a size with SI or binary units: 1500 with si gives exp 1, prefix "k" and "1.5
         * kB"; 2048 without si gives "2.0 KiB"; anything below the unit prints as plain bytes.
         */
        fun humanReadableByteCount(bytes: Long, si: Boolean): String {
            val unit = if (si) 1000 else 1024
            if (bytes < unit) return "$bytes B"
            val exp = (Math.log(bytes.toDouble()) / Math.log(unit.toDouble())).toInt()
            // The exponent picks a prefix letter, so exp 1 is k or K and exp 2 is M; the binary
            // form adds "i".
            val pre = (if (si) "kMGTPE" else "KMGTPE")[exp - 1].toString() + if (si) "" else "i"
            return String.format("%.1f %sB", bytes / Math.pow(unit.toDouble(), exp.toDouble()), pre)
        }


        /**
         * Available gives the download label, Selected with no status gives "Explore", Selected
         * and Errored gives "Done", and any other combination returns null.
         */
        fun buttonTitle(p: Package): String? {
            val record: PackageRecord = p
            if (PackageStatusUtils.getState(record) == PackageState.Available) {
                return view.context.getString(R.string.download_all_package, p.getTitle())

            } else if (PackageStatusUtils.getState(record) == PackageState.Selected) {
                if (PackageStatusUtils.getStatus(record) == null) {
                    return "Explore ${p.getTitle()}"

                } else if (PackageStatusUtils.getStatus(record) == PackageStatus.Errored) {
                    return "Done"

                }
            }
            return null
        }

        /**
         * Mirrors buttonTitle's state checks, but returns an empty title for any combination it
         * does not list.
         */
        fun title(p: Package): String {
            val record: PackageRecord = p
            if (PackageStatusUtils.getState(record) == PackageState.Available) {
                return p.getTitle()

            } else if (PackageStatusUtils.getState(record) == PackageState.Selected) {
                if (PackageStatusUtils.getStatus(record) == null) {
                    return "Download Complete"

                } else if (PackageStatusUtils.getStatus(record) == PackageStatus.Installing) {
                    return "Downloading ${p.getTitle()}"

                } else if (PackageStatusUtils.getStatus(record) == PackageStatus.Errored) {
                    return "Download Error"

                }
            }
            return ""
        }
    }

    /**
     * Old subscriptions are cleared before the new result is stored, so rows from the previous
     * data stop receiving progress updates.
     */
    fun setData(data: InstallAreaResult) {
        cleanup()
        this.result = data
        notifyDataSetChanged()
    }

    /**
     * Clearing result makes getItemCount return 0, but the list is not notified here, so the
     * screen changes only at the next refresh; errors are logged and not rethrown.
     */
    fun cleanup() {
        try {
            this.result = null
            compositeDisposable.clear()
        } catch (e: Exception) {
            timber.log.Timber.w(e, "Error clearing composite subscription")
        }
    }

    /**
     * Marks the package Selected inside one Realm transaction; if no package has that id, the
     * commit changes nothing. The sync starts in the finally block, so it runs whether or not the
     * update succeeded.
     */
    override fun packageDownloadSelected(packageId: Int) {
        var realm: Realm? = null
        try {
            realm = getPackageRealm(AppSession.Session)
            realm.beginTransaction()
            realm.where(Package::class.java).equalTo("id", packageId).findFirst()?.let {
                PackageStatusUtils.setState(it, PackageState.Selected)
            }
            realm.commitTransaction()
        } finally {
            realm?.close()
            // Start syncing the newly selected package
            PackageSyncManager.syncPackages { _, _ -> }
        }
    }

    /**
     * Row navigation goes through the same gotoArea callback as the dialog button.
     */
    override fun packageGotoSelected(packageId: Int) {
        callbacks.gotoArea(packageId)
    }

    override fun packageDeleteSelected(packageId: Int) {

    }

    override fun packageUpdateSelected(packageId: Int) {

    }


    /**
     * closeCalled comes from the dialog's close button, gotoArea from the dialog button or a row,
     * and allAreas from the header button.
     */
    interface InstallOnMapAreaAdapterCallbacks {
        fun closeCalled()
        fun gotoArea(id: Int)
        fun allAreas()
    }

    enum class ViewType(val value : Int)
    {
        Dialog(0),
        Header(1),
        Row(2);

        companion object {
            /**
             * Finds the enum whose value matches; an unmatched value makes first() throw
             * NoSuchElementException.
             */
            fun fromValue(value: Int): ViewType {
                return ViewType.values().filter { it.value == value }.first()
            }
        }
    }
}
