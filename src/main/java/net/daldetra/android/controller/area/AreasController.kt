/*
 * Shows area packages as a scrolling list in three sections: installed areas, non-international
 * areas and international areas. Each section is fed by a live async Realm query whose results are
 * pushed into that section's adapter, and all the section adapters sit in one CompositeAdapter on
 * the RecyclerView. onAttach opens the package Realm and calls loadData. onDetach runs cleanup to
 * dispose the subscriptions and section adapters before it closes that Realm. The installed
 * section's edit mode is saved to the view state and read back into editMode, which the next
 * loadData applies.
 */
package net.daldetra.android.controller.area

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.trailrunproject.android.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate
import io.realm.Realm
import io.realm.RealmResults
import me.concat.recycler.adapter.CompositeAdapter
import net.daldetra.android.APScreen
import net.daldetra.android.adapter.AreaViewHolder
import net.daldetra.android.adapter.AreasAdapter
import net.daldetra.android.adapter.BaseAreasAdapter
import net.daldetra.android.adapter.InstalledAreasAdapter
import net.daldetra.android.controller.Events
import net.daldetra.android.controller.base.BaseController
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.getPackageRealm
import net.daldetra.apcore.models.Package
import net.daldetra.aputils.analytics.Screen
import net.daldetra.aputils.models.PackageState
import net.daldetra.aputils.models.PackageStatus
import net.daldetra.aputils.models.status
import org.greenrobot.eventbus.EventBus

/**
 * Passes itself as the AreasAdapterListener to every section adapter, so a selection in any
 * section reaches packageSelected.
 */
class AreasController : BaseController(), BaseAreasAdapter.AreasAdapterListener {

    var recyclerView: RecyclerView? = null

    var realm: Realm? = null

    var adapter: CompositeAdapter? = null
    private var installedAdapter: InstalledAreasAdapter? = null
    private var availableAdapter: AreasAdapter? = null
    private var internationalAdapter: AreasAdapter? = null

    var listener: BaseAreasAdapter.AreasAdapterListener? = null

    /**
     * Only applied to the installed adapter when loadData builds it, so it acts as the starting
     * mode rather than a live mirror.
     */
    private var editMode = false

    /**
     * Holds every query subscription made by loadData, so cleanup can stop them all together.
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * Logs errors from the available-areas stream at debug level as a side effect before they
     * continue downstream.
     */
    private object AvailableErrorHandler : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            timber.log.Timber.d(e, "Error in Flowable for available areas in AreaController.loadData")
        }
    }

    /**
     * Async Realm results emit before the query finishes with isLoaded false; dropping those keeps
     * an empty interim list out of the adapter.
     */
    private object LoadedAvailableFilter : Predicate<RealmResults<Package>> {
        override fun test(results: RealmResults<Package>): Boolean = results.isLoaded
    }

    /**
     * Results turn invalid once their Realm is closed; filtering them out keeps the adapter from
     * reading them.
     */
    private object ValidAvailableFilter : Predicate<RealmResults<Package>> {
        override fun test(results: RealmResults<Package>): Boolean = results.isValid
    }

    override val screen: Screen?
        get() = APScreen.Areas

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_areas, container, false)
        recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)

        activity?.let { act ->
            recyclerView?.layoutManager = LinearLayoutManager(act)
        }

        return view
    }

    override fun onSaveViewState(view: View, outState: Bundle) {
        super.onSaveViewState(view, outState)
        // Reads the mode from the installed adapter instead of the field, since the user may have
        // toggled it after loading; it saves false when no adapter exists.
        outState.putBoolean(EDIT_MODE_KEY, installedAdapter?.editMode ?: false)
    }

    override fun onRestoreViewState(view: View, savedViewState: Bundle) {
        super.onRestoreViewState(view, savedViewState)
        // getBoolean yields false when the key is absent.
        editMode = savedViewState.getBoolean(EDIT_MODE_KEY)
    }

    override fun packageSelected(packageId: Int) {
        EventBus.getDefault().post(Events.GotoPackageEvent(packageId))
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        // A fresh Realm is taken on each attach and closed in onDetach, so every query in loadData
        // runs against this instance.
        realm = AppSession.Session.getPackageRealm()
        loadData()
    }

    fun loadData() {
        // Clearing first lets loadData run repeatedly without old subscriptions still feeding
        // discarded adapters.
        cleanup()

        // Without an activity nothing is built and the recycler keeps no adapter.
        activity?.let { act ->
            val mergeAdapter = CompositeAdapter()
            val listener: BaseAreasAdapter.AreasAdapterListener = this

            // Installed
            installedAdapter = InstalledAreasAdapter(act, null, listener)
            // Keeps packages whose state is neither Available nor PendingDelete and that have at
            // least one trail and a positive total length; a package with numTrails 3 but
            // lengthOfAllTrails 0 is left out.
            realm?.where(Package::class.java)
                ?.notEqualTo("rawState", PackageState.Available.rawValue)
                ?.notEqualTo("rawState", PackageState.PendingDelete.rawValue)
                ?.greaterThan("numTrails", 0)
                ?.greaterThan("lengthOfAllTrails", 0)
                ?.findAllAsync()
                ?.asFlowable()
                ?.doOnError(InstalledErrorHandler)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.filter(ValidInstalledFilter)
                ?.filter(LoadedInstalledFilter)
                ?.subscribe { installed -> installedAdapter?.updateAreas(installed) }
                ?.let {
                    compositeDisposable.add(it)
                }

            // The edit mode is copied in before the adapter joins the merge adapter.
            installedAdapter?.let { installedAdapter ->
                installedAdapter.editMode = editMode
                mergeAdapter.addAdapter(installedAdapter)
            }

            // Available
            val usTitle: String = act.getString(R.string.us_areas)
            // Light-themed section titled from a string resource, added to the merge adapter after
            // the installed section.
            availableAdapter = AreasAdapter(usTitle, act, null, listener)
            availableAdapter?.theme = AreaViewHolder.Theme.Light

            // Has no state condition, so installed packages also appear here when intl is false;
            // results are sorted by title.
            realm?.where(Package::class.java)
                ?.greaterThan("numTrails", 0)
                ?.greaterThan("lengthOfAllTrails", 0)
                ?.equalTo("intl", false)
                ?.findAllAsync()
                ?.sort("title")
                ?.asFlowable()
                ?.doOnError(AvailableErrorHandler)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.filter(LoadedAvailableFilter)
                ?.filter(ValidAvailableFilter)
                ?.subscribe { available -> availableAdapter?.updateAreas(available) }
                ?.let {
                    compositeDisposable.add(it)
                }

            availableAdapter?.let { availableAdapter ->
                mergeAdapter.addAdapter(availableAdapter)
            }

            // International
            val intlTitle: String = act.getString(R.string.international_areas)
            internationalAdapter =
                    AreasAdapter(intlTitle, act, null, listener)
            internationalAdapter?.theme = AreaViewHolder.Theme.Light

            // Uses the same trail conditions as the available query, but with intl true.
            realm?.where(Package::class.java)
                ?.greaterThan("numTrails", 0)
                ?.greaterThan("lengthOfAllTrails", 0)
                ?.equalTo("intl", true)
                ?.findAllAsync()
                ?.sort("title")
                ?.asFlowable()
                ?.doOnError(InternationalErrorHandler)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.filter(LoadedInternationalFilter)
                ?.filter(ValidInternationalFilter)
                ?.subscribe { international -> internationalAdapter?.updateAreas(international) }
                ?.let {
                    compositeDisposable.add(it)
                }

            internationalAdapter?.let { internationalAdapter ->
                mergeAdapter.addAdapter(internationalAdapter)
            }

            // Count the packages that have not errored
            realm?.where(Package::class.java)
                ?.sort("rawStatus")
                ?.findAllAsync()
                ?.asFlowable()
                ?.doOnError(StatusErrorHandler)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe { packages -> installedAdapter?.updateValidAreas(packages.filter { it.status != PackageStatus.Errored }.size) }
                ?.let {
                    compositeDisposable.add(it)
                }

            // Set after all sections are added; the sections fill in as their queries deliver.
            recyclerView?.adapter = mergeAdapter
        }
    }

    private object InstalledErrorHandler : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            timber.log.Timber.d(e, "Error in Flowable for installed areas in AreaController.loadData")
        }
    }

    private object ValidInstalledFilter : Predicate<RealmResults<Package>> {
        override fun test(results: RealmResults<Package>): Boolean = results.isValid
    }

    private object LoadedInstalledFilter : Predicate<RealmResults<Package>> {
        override fun test(results: RealmResults<Package>): Boolean = results.isLoaded
    }

    private object InternationalErrorHandler : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            timber.log.Timber.d(e, "Error in Flowable for international areas in AreaController.loadData")
        }
    }

    private object LoadedInternationalFilter : Predicate<RealmResults<Package>> {
        override fun test(results: RealmResults<Package>): Boolean = results.isLoaded
    }

    private object ValidInternationalFilter : Predicate<RealmResults<Package>> {
        override fun test(results: RealmResults<Package>): Boolean = results.isValid
    }

    private object StatusErrorHandler : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            timber.log.Timber.d(e, "Error in Flowable for package status in AreaController.loadData")
        }
    }

    override fun onDetach(view: View) {
        cleanup()
        // Closed only after cleanup has disposed the subscriptions that read from this Realm.
        realm?.close()
        super.onDetach(view)
    }

    /**
     * CompositeDisposable.clear disposes the current subscriptions but keeps the container usable
     * for the next loadData, unlike dispose.
     */
    fun cleanup() {
        try {
            compositeDisposable.clear()
        } catch (e: Exception) {
            timber.log.Timber.e(e, "Error clearing composite subscription")
        }

        installedAdapter?.cleanup()
        installedAdapter = null

        availableAdapter?.cleanup()
        availableAdapter = null

        internationalAdapter?.cleanup()
        internationalAdapter = null

        adapter = null

        // Detaches the merge adapter so the recycler keeps no reference to the discarded sections.
        recyclerView?.adapter = null
    }

    /**
     * Turns off screen reporting on attach, even though screen still names the Areas screen.
     */
    override val reportScreenOnAttach: Boolean
        get() = false

    companion object {
        /**
         * Bundle key under which the installed section's edit mode is saved and restored.
         */
        val EDIT_MODE_KEY = "AreasController.EDIT_MODE"
    }
}
