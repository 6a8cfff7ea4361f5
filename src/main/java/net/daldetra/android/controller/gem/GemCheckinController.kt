/*
 * Records a check-in for a gem whose id comes from the argument bundle that newInstance builds.
 * The user picks a date in a dialog and types notes. Saving queues a priority Realm write that
 * stores a GemCheckin and triggers a user-item sync, then the completion pops the screen or
 * restores the form with an error. checkinDate is the state shared by the date dialog, the date
 * label and the save. Views are looked up on each use, so most methods need an attached view.
 */
package net.daldetra.android.controller.gem

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.trailrunproject.android.R
import io.realm.Realm
import net.daldetra.aputils.log.Logger
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import net.daldetra.android.APScreen
import net.daldetra.android.controller.base.BaseController
import net.daldetra.android.controller.base.showError
import net.daldetra.android.widget.BackLabelController
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.getDataRealm
import net.daldetra.apcore.models.Gem
import net.daldetra.apcore.models.GemCheckin
import net.daldetra.apcore.sync.SyncService
import net.daldetra.apcore.sync.packagesync.PackageSyncManager
import net.daldetra.apcore.sync.usersync.UserItem
import net.daldetra.aputils.BundleBuilder
import net.daldetra.aputils.analytics.Screen

class GemCheckinController(args: Bundle) : BaseController(args), BackLabelController {

    /**
     * Defaults to the moment the controller is built. Because onAttach redisplays this value
     * rather than resetting it, a chosen date survives a reattach.
     */
    var checkinDate: Date = Date()

    /**
     * Bundle.getInt returns 0 when the key is absent.
     */
    val gemId = args.getInt(GEM_ID_KEY)

    companion object {
        const val GEM_ID_KEY = "GemCheckinController.GEM_ID_KEY"
        const val BACK_BUTTON_LABEL_KEY = "GemCheckinController.BACK_BUTTON_LABEL"

        fun newInstance (gemId: Int, backButtonLabel: String): GemCheckinController {
            val bundle = BundleBuilder(Bundle()).putInt(GEM_ID_KEY, gemId)
                .putString(BACK_BUTTON_LABEL_KEY, backButtonLabel)
                .bundle
            return GemCheckinController(bundle)
        }
    }

    override val screen: Screen
        get() = APScreen.GemCheckin

    override val backButtonLabel: String? = args.getString(BACK_BUTTON_LABEL_KEY)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.controller_gem_checkin, container, false)
    }

    /**
     * Keeps the field and the label in step. view!! throws if the view is not attached, and the
     * MEDIUM format follows the device locale.
     */
    fun updateDate(date: Date) {
        checkinDate = date
        view!!.findViewById<TextView>(R.id.dateTextView).text = DateFormat.getDateInstance(DateFormat.MEDIUM).format(date)
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        updateDate(checkinDate)


        view!!.findViewById<RelativeLayout>(R.id.dateButton).setOnClickListener({
            val dialog = MaterialDialog.Builder(activity!!).title("Select Date")
                .customView(R.layout.controller_date_picker, false)
                .positiveText("Select").negativeText("Cancel")
                .onPositive(MaterialDialog.SingleButtonCallback { dialog, action ->
                    val datePicker = dialog.customView!!.findViewById<DatePicker>(R.id.datePicker)
                    val day = datePicker.dayOfMonth
                    val month = datePicker.month
                    val year = datePicker.year

                    val calendar = Calendar.getInstance()
                    // The calendar keeps the current time of day from getInstance. month is
                    // zero-based as DatePicker reports it, so picking 5 March 2024 sets month 2.
                    calendar.set(year, month, day)
                    val date = calendar.time

                    updateDate(date)
                })
                .show()

            // The picker is preset only after show(), so the dialog opens on the stored
            // checkinDate rather than on today.
            val datePicker = dialog.customView!!.findViewById<DatePicker>(R.id.datePicker)
            val calendar = Calendar.getInstance()
            calendar.time = checkinDate
            // Calendar.DATE is the day of the month, matching the day argument of
            // DatePicker.updateDate.
            datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE))
        })

        view!!.findViewById<Button>(R.id.saveButton).setOnClickListener { saveCheckin() }
    }

    fun hideKeyboard() {
        val notesEditText = view!!.findViewById<EditText>(R.id.notesEditText)
        val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(notesEditText.windowToken, 0)
    }

    fun saveCheckin() {
        val notesEditText = view!!.findViewById<EditText>(R.id.notesEditText)
        // Notes are read on the calling thread before the write is queued, so the write block uses
        // this captured string rather than the view. checkinDate, however, is read when the block
        // runs.
        val notes = notesEditText.text.toString()

        // The form is hidden behind the progress bar until the completion either pops the screen
        // or restores it on error.
        showProgress()

        hideKeyboard()

        // The second block runs after the write and switches to the UI thread to pop this screen.
        // If the activity is gone, activity? skips the pop.
        // After an error it shows the form again with the error instead.
        PackageSyncManager.executePriorityWrite({

            val realm: Realm = getDataRealm(AppSession.Session)
            try {
                // findFirst yields null when no gem has this id; the cast then throws, and the
                // catch below logs and rethrows.
                val gem: Gem = realm.where(Gem::class.java).equalTo("id", gemId).findFirst() as Gem

                val gemCheckin = GemCheckin()
                gemCheckin.setGem(gem)
                gemCheckin.setDate(checkinDate)
                gemCheckin.setNotes(notes)

                // Only the insert runs inside the transaction. If copyToRealm or commit throws,
                // the finally block cancels the open transaction before closing the Realm.
                realm.beginTransaction()
                realm.copyToRealm(gemCheckin)
                realm.commitTransaction()

                // Lastly, sync checkin
                SyncService.syncUserItems(listOf(UserItem.GemCheckin), activity!!)
            } catch (e: Exception) {
                // Errors are logged and rethrown, so the completion block sees them.
                Logger.error(e, "Error saving checkin")
                throw e
            } finally {
                if (realm.isInTransaction) {
                    realm.cancelTransaction()
                }
                realm.close()
            }

        }, { it ->
            activity?.runOnUiThread({
                // A null argument means the write block finished without throwing.
                if (it == null) {
                    router.popCurrentController()
                } else {
                    // This undoes showProgress so the user can edit and retry.
                    view?.findViewById<ProgressBar>(R.id.progress)?.visibility = View.GONE
                    view?.findViewById<ScrollView>(R.id.contentScrollView)?.visibility = View.VISIBLE
                    showError("Error saving checkin")
                }
            })
        })
    }

    /**
     * The safe calls make this do nothing when no view is attached.
     */
    fun showProgress() {
        val progressBar = view?.findViewById<ProgressBar>(R.id.progress)
        val scrollView = view?.findViewById<ScrollView>(R.id.contentScrollView)

        progressBar?.visibility = View.VISIBLE
        scrollView?.visibility = View.GONE
    }
}
