/*
 * Shows a Realm result set of Package rows in a RecyclerView: position 0 is reserved for a header
 * and every later position maps to the package one index lower. Each row is bound through
 * AreaViewHolder, and any disposable it returns is kept so that cleanup can release it when the
 * data set is replaced. Row actions come back through the AreaViewHolder.Listener callbacks.
 * Download, update and delete each open the package Realm, change the matching package's state in
 * a transaction, close the Realm and then start a package sync. Goto is passed on to the
 * AreasAdapterListener, and subclasses supply the theme and the progress flag.
 */
package net.daldetra.android.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import net.daldetra.aputils.log.Logger
import com.trailrunproject.android.R
import io.reactivex.disposables.CompositeDisposable
import io.realm.RealmResults
import java.util.Date
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.packageRealm
import net.daldetra.apcore.models.Package
import net.daldetra.apcore.sync.packagesync.PackageSyncManager
import net.daldetra.aputils.models.PackageState
import net.daldetra.aputils.models.setState

abstract class BaseAreasAdapter(
        val context: Context, protected var areas: RealmResults<Package>?,
        val listener: AreasAdapterListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), AreaViewHolder.Listener {
    abstract val theme: AreaViewHolder.Theme
    abstract val showProgress: Boolean

    /**
     * Holds the disposables returned by bindPackage; cleanup clears them but keeps the container
     * usable for later binds.
     */
    var packageCompositeDisposable = CompositeDisposable()

    var editMode = false
        set(value) {
            field = value
            // Redraws every position so that bound rows pick up the new mode.
            notifyItemRangeChanged(0, itemCount)
        }

    init {
        // The ids come from getItemId: 0 for the header and the package id for each row.
        setHasStableIds(true)
    }

    override fun getItemCount(): Int {
        return areas?.let {
            // Unloaded or empty results give 0 items, so a lone header is never shown; otherwise 3
            // packages give 4 items.
            if (!it.isLoaded) 0
            else if (it.isEmpty()) 0
            else it.size + 1 // + 1 for the header
        } ?: 0
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) ViewType.Header.id else ViewType.Area.id
    }

    override fun getItemId(position: Int): Long {
        // Position p reads areas[p - 1], matching the header offset in getItemCount.
        return if (position == 0) 0
        else areas?.get(position - 1)?.getId()?.toLong() ?: 0
    }

    /**
     * Clears the disposables from the old bindings before the full refresh rebinds rows against
     * the new results.
     */
    fun updateAreas(areas: RealmResults<Package>) {
        this.areas = areas
        cleanup()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Only the area type is created here; the header type, id 0, makes this method throw.
        if (viewType != ViewType.Area.id) {
            throw IllegalArgumentException("Unknown view type $viewType")
        }

        return AreaViewHolder(LayoutInflater.from(context).inflate(R.layout.area_item, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is AreaViewHolder) {
            return
        }

        try {
            // The first flag is true at position 1, and the last flag is true when position equals
            // the result size; with 3 packages that is position 3. Any exception during binding is
            // logged rather than thrown.
            areas?.get(position - 1)?.let { pkg ->
                holder.bindPackage(pkg, position == 1, position == areas?.size, theme, this)?.let { packageCompositeDisposable.add(it) }
            }
        } catch (e: Exception) {
            Logger.error(e, "Error binding package")
        }
    }

    /**
     * If no package has the id, an empty transaction is committed. The sync in finally runs even
     * when the state change failed.
     */
    override fun packageDownloadSelected(packageId: Int) {
        val packageRealm = AppSession.Session.packageRealm

        try {
            packageRealm.beginTransaction()

            packageRealm.where(Package::class.java)
                .equalTo("id", packageId)
                .findFirst()
                ?.let {
                    it.setState(PackageState.Selected)
                }

            packageRealm.commitTransaction()
        } catch (e: Exception) {
            Logger.error(e, "Error setting package state")
        } finally {
            packageRealm.close()

            PackageSyncManager.syncPackages { _, _ -> }
        }
    }

    /**
     * Works like a download, but also sets the install date just before the build date, so the
     * installed copy counts as older.
     */
    override fun packageUpdateSelected(packageId: Int) {
        val packageRealm = AppSession.Session.packageRealm

        try {
            packageRealm.beginTransaction()

            val pkg = packageRealm.where(Package::class.java)
                .equalTo("id", packageId)
                .findFirst()

            pkg?.let {
                it.setState(PackageState.Selected)
            }

            // With a buildDate of 1000 ms, installDate becomes 999 ms, one millisecond earlier.
            pkg?.getBuildDate()?.let {
                // Force update effectively
                pkg.setInstallDate(Date(it.time - 1))
            }

            packageRealm.commitTransaction()
        } catch (e: Exception) {
            Logger.error(e, "Error setting package state")
        } finally {
            packageRealm.close()

            PackageSyncManager.syncPackages { _, _ -> }
        }
    }

    override fun packageDeleteSelected(packageId: Int) {
        val packageRealm = AppSession.Session.packageRealm

        try {
            packageRealm.beginTransaction()

            packageRealm.where(Package::class.java)
                .equalTo("id", packageId)
                .findFirst()
                ?.let {
                    it.setState(PackageState.PendingDelete)
                }

            packageRealm.commitTransaction()
        } catch (e: Exception) {
            Logger.error(e, "Error setting package state")
        } finally {
            // A failure before the commit leaves the transaction open, so it is cancelled before
            // the Realm is closed.
            if (packageRealm.isInTransaction) {
                packageRealm.cancelTransaction()
            }

            packageRealm.close()

            PackageSyncManager.syncPackages { _, _ -> }
        }
    }

    override fun packageGotoSelected(packageId: Int) {
        listener.packageSelected(packageId)
    }

    fun cleanup() {
        try {
            // A failure here is only logged as a warning, so cleanup never throws to updateAreas.
            packageCompositeDisposable.clear()
        } catch (e: Exception) {
            Logger.warn(e, "Error clearing composite subscription")
        }
    }

    interface AreasAdapterListener {
        fun packageSelected(packageId: Int)
    }

    /**
     * These ids are what getItemViewType returns: Header for position 0 only, Area for every other
     * position.
     */
    enum class ViewType(val id: Int) {
        Header(0),
        Area(1),
    }
}
