/*
 * Lists the titles of the given trail ids and lets the user pick one condition colour plus
 * optional details. Save writes one TrailConditionReport per trail found, inside a priority write,
 * and then requests a report sync. Save and close both pop to the root right away, without waiting
 * for the write.
 */
package net.daldetra.android.controller.trail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import com.trailrunproject.android.R
import net.daldetra.android.APScreen
import net.daldetra.android.controller.base.BaseController
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.analytics.Analytics
import net.daldetra.apcore.getDataRealm
import net.daldetra.apcore.models.Trail
import net.daldetra.apcore.models.TrailConditionReport
import net.daldetra.apcore.models.TrailConditionStatus
import net.daldetra.apcore.sync.SyncService
import net.daldetra.apcore.sync.packagesync.PackageSyncManager
import net.daldetra.apcore.sync.usersync.UserItem
import net.daldetra.aputils.BundleBuilder
import net.daldetra.aputils.analytics.Screen

/**
 * Reports the conditions of the trails the user chose after recording a track.
 */
class TrailSelectionController(args: Bundle) : BaseController(args) {

    companion object {
        private const val TRAIL_IDS = "TrailSelectionController.trailIds"

        fun create(trailIds: List<Int>) =
            TrailSelectionController(BundleBuilder(Bundle()).putIntArray(TRAIL_IDS, trailIds.toIntArray()).bundle)
    }

    /**
     * A missing array gives an empty list, so nothing is listed and Save writes no reports.
     */
    private val trailIds = args.getIntArray(TRAIL_IDS)?.toList() ?: listOf()

    override val screen: Screen?
        get() = APScreen.TrailConditions

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_trail_selection, container, false)
        val conditionRadioGroup = view.findViewById<RadioGroup>(R.id.conditionRadioGroup)
        val detailsEditText = view.findViewById<EditText>(R.id.detailsEditText)

        // use closes the realm once the titles are read; ids with no stored trail are skipped by
        // mapNotNull.
        AppSession.Session.getDataRealm().use { realm ->
            view.findViewById<TextView>(R.id.trailsTextView).text = trailIds.mapNotNull {
                realm.where(Trail::class.java).equalTo("id", it).findFirst()?.title
            }.joinToString("\n")
        }

        view.findViewById<Button>(R.id.saveButton).setOnClickListener {
            // With no radio button checked, checkedRadioButtonId is -1, and the status becomes
            // Unknown.
            val status = when (conditionRadioGroup.checkedRadioButtonId) {
                R.id.greenRadioButton -> TrailConditionStatus.Green
                R.id.yellowRadioButton -> TrailConditionStatus.Yellow
                R.id.redRadioButton -> TrailConditionStatus.Red
                else -> TrailConditionStatus.Unknown
            }
            // Whitespace-only details are stored as null.
            val details = detailsEditText.text.toString().takeIf { it.isNotBlank() }
            // The application context is captured because the write block runs after this screen
            // has been popped.
            val context = view.context.applicationContext
            PackageSyncManager.executePriorityWrite({
                AppSession.Session.getDataRealm().use { realm ->
                    realm.beginTransaction()
                    // Only ids that match stored trails get a report, and every report shares the
                    // same status and details.
                    for (trail in realm.where(Trail::class.java).`in`("id", trailIds.toTypedArray()).findAll()) {
                        realm.copyToRealm(TrailConditionReport().also {
                            it.trail = trail
                            it.rawTrailStatus = status.value
                            it.details = details
                        })
                    }
                    realm.commitTransaction()
                }
                // Runs after use has committed and closed the realm, so the sync sees the new
                // reports.
                SyncService.syncUserItems(listOf(UserItem.TrailConditionReport), context)
            }) {}
            // Analytics and navigation do not wait for the write, whose completion block ignores
            // errors.
            Analytics.reportSavedTrailConditionsFromWizard(trailIds)
            router.popToRoot()
        }

        view.findViewById<Button>(R.id.closeButton).setOnClickListener {
            Analytics.reportClosedTrailConditionWizard()
            router.popToRoot()
        }

        return view
    }
}
