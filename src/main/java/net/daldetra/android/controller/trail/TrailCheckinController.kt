/*
 * Records a check-in for one trail. The screen reads the trail id and back label from its argument
 * bundle and shows the trail's length as a hint beside the miles field. A dialog lets the user
 * pick a date, and on save the form becomes a TrailCheckin record. The write runs inside
 * PackageSyncManager.executePriorityWrite, whose completion callback gets a result: null tells the
 * listener the save finished, and anything else restores the form and shows an error. checkinDate
 * is the state shared by the date dialog, the date label and the saved record.
 */
package net.daldetra.android.controller.trail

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

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.rengwuxian.materialedittext.MaterialEditText
import com.trailrunproject.android.R

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import net.daldetra.android.APScreen
import net.daldetra.android.controller.base.BaseController
import net.daldetra.android.controller.base.showError
import net.daldetra.android.widget.BackLabelController
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.AppSettings
import net.daldetra.apcore.getDataRealm
import net.daldetra.apcore.models.Trail
import net.daldetra.apcore.models.TrailCheckin
import net.daldetra.apcore.sync.SyncService
import net.daldetra.apcore.sync.packagesync.PackageSyncManager
import net.daldetra.apcore.sync.usersync.UserItem
import net.daldetra.aputils.BundleBuilder
import net.daldetra.aputils.LabelType
import net.daldetra.aputils.MeasurementFormatter
import net.daldetra.aputils.MeasurementFormattingOptions
import net.daldetra.aputils.MeasurementType
import net.daldetra.aputils.analytics.Screen
import net.daldetra.aputils.log.Logger

class TrailCheckinController : BaseController, BackLabelController {
    val trailId: Int
    var checkinDate: Date = Date()
    override val backButtonLabel: String?

    companion object {
        val TRAIL_ID = "TrailCheckinController.TRAIL_ID"
        const val BACK_BUTTON_LABEL = "TrailCheckinController.BACK_BUTTON_LABEL"

        // The listener is set only on this instance and is not stored in the bundle, so a
        // controller built from args alone through the constructor has no listener.
        fun newInstance(trailId: Int, backButtonLabel: String, trailCheckinListener: TrailCheckinListener): TrailCheckinController {
            val args = BundleBuilder(Bundle()).putInt(TRAIL_ID, trailId).putString(BACK_BUTTON_LABEL, backButtonLabel).bundle
            return TrailCheckinController(args).apply { listener = trailCheckinListener }
        }
    }

    constructor(args: Bundle) : super(args) {
        this.trailId = args.getInt(TRAIL_ID)
        this.backButtonLabel = args.getString(BACK_BUTTON_LABEL)
    }

    var listener: TrailCheckinListener? = null

    val lengthFormatter = MeasurementFormatter(
        MeasurementType.Distance,
        AppSettings.measurementSystem,
        LabelType.Short,
        listOf(MeasurementFormattingOptions.LabelSpace, MeasurementFormattingOptions.UpperLabel)
    )

    override val screen: Screen?
        get() = APScreen.TrailCheckin

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.controller_trail_checkin, container, false)
    }

    /**
     * Keeps checkinDate and the visible label in step; view!! means this may only be called while
     * a view exists.
     */
    fun updateDate(date: Date) {
        checkinDate = date
        view!!.findViewById<TextView>(R.id.dateTextView).text = DateFormat.getDateInstance(DateFormat.MEDIUM).format(date)
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        this.updateDate(this.checkinDate)

        // set miles
        val realm = AppSession.Session.getDataRealm()
        // Any failure in the trail lookup is swallowed, so the hint simply stays unset, and the
        // finally block closes the realm on every path.
        try {
            val trail = realm.where(Trail::class.java).equalTo("id", trailId).findFirst()
            if (trail != null) {
                val milesEditText = view.findViewById<MaterialEditText>(R.id.milesEditText)
                // The hint gives the trail's own length as a reference for the distance the user
                // types.
                val helper = "Trail = " + lengthFormatter.format(trail.length, true, 0, 1)
                milesEditText.helperText = helper
            }
        }
        catch (e: Exception) {

        }
        finally {
            realm.close()
        }

        this.updateDate(this.checkinDate)

        view.findViewById<RelativeLayout>(R.id.dateButton).setOnClickListener {
            val dateDialog = MaterialDialog.Builder(activity!!)
                .title("Select Date")
                .customView(R.layout.controller_date_picker, false)
                .positiveText("Select")
                .negativeText("Cancel")
                .onPositive { dialog: MaterialDialog, which: DialogAction ->
                    val dialogView = dialog.customView

                    val datePicker = dialogView!!.findViewById<DatePicker>(R.id.datePicker)
                    val day = datePicker.dayOfMonth
                    val month = datePicker.month
                    val year =  datePicker.year

                    val calendar = Calendar.getInstance()
                    // This sets only the date fields, so the time of day is kept from getInstance.
                    // DatePicker's month is zero-based, as Calendar expects, so March 5 arrives as
                    // month 2.
                    calendar.set(year, month, day)

                    val newDate = calendar.time
                    updateDate(newDate)
                }
                .show()

            // Preselect the current checkin date in the picker
            val dialogView = dateDialog.customView
            // This runs after show() and preselects the picker with checkinDate, so reopening the
            // dialog starts from the last chosen date.
            val datePicker = dialogView!!.findViewById<DatePicker>(R.id.datePicker)
            val calendar = Calendar.getInstance()
            calendar.time = checkinDate
            datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        }


        // save button
        view.findViewById<Button>(R.id.saveButton).setOnClickListener {
            this.saveCheckin()
        }
    }

    fun saveCheckin() {
        val view = this.view!!

        val milesEditText = view.findViewById<EditText>(R.id.milesEditText)
        val notesEditText = view.findViewById<EditText>(R.id.notesEditText)
        val timeEditText = view.findViewById<EditText>(R.id.timeEditText)

        val notes = notesEditText.text.toString()
        val dur = timeEditText.text.toString()
        val miles = milesEditText.text.toString()

        // The spinner replaces the form and each field's keyboard is hidden before the write
        // starts.
        showProgress()
        val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(milesEditText.windowToken, 0)
        imm.hideSoftInputFromWindow(notesEditText.windowToken, 0)
        imm.hideSoftInputFromWindow(timeEditText.windowToken, 0)

        // The first lambda does the write, and the second receives its result, where null means
        // success.
        PackageSyncManager.executePriorityWrite({
            val realm = AppSession.Session.getDataRealm()
            try {
                val trail = realm.where(Trail::class.java).equalTo("id", trailId).findFirst()

                val checkin = TrailCheckin()
                checkin.trail = trail
                checkin.date = checkinDate
                checkin.notes = notes
                try {
                    // Miles is stored as the typed string only if it parses to a number above
                    // zero. For example, "0" or "abc" leaves checkin.miles unset, and a
                    // NumberFormatException is ignored.
                    if (miles.isNotEmpty() && miles.toDouble() > 0) {
                        checkin.miles = miles
                    }
                }
                catch (e: NumberFormatException) {
                }

                // Only keep the duration if it parses as a time
                val dateFormat = SimpleDateFormat("hh:mm")
                // Duration is kept only if it parses against "hh:mm". For example, "1:30" is
                // stored, while "abc" throws and leaves duration unset.
                try {
                    dateFormat.parse(dur)
                    checkin.duration = dur
                }
                catch (e: Exception) {
                }

                // copyToRealmOrUpdate must run inside an open transaction.
                realm.beginTransaction()
                realm.copyToRealmOrUpdate(checkin)
                realm.commitTransaction()

                // Asks SyncService to sync TrailCheckIn user items only after the record is
                // committed.
                SyncService.syncUserItems(listOf(UserItem.TrailCheckIn), activity!!)
            }
            catch (e: Exception) {
                // The exception is logged before it is rethrown.
                Logger.error(e, "Error saving checkin")
                // Rethrown so the completion shows the error instead of reporting the save.
                throw e
            }
            finally {
                // If an exception hit between begin and commit, the open transaction is cancelled
                // before the realm closes.
                if (realm.isInTransaction) {
                    realm.cancelTransaction()
                }
                realm.close()
            }
        },
        { result ->
            activity?.runOnUiThread {
                // UI work is posted to the UI thread, and activity?. skips it entirely once
                // detached. On success the progress stays shown and the listener decides what
                // happens next.
                if (result == null) {
                    listener?.saveCheckinCompleted()
                } else {
                    // On failure the form comes back so the user can edit and save again.
                    view?.findViewById<ProgressBar>(R.id.progress)?.visibility = View.GONE
                    view?.findViewById<ScrollView>(R.id.contentScrollView)?.visibility = View.VISIBLE
                    showError("Error saving checkin")
                }
            }
        })
    }

    /**
     * Does nothing if there is no view.
     */
    fun showProgress() {
        val progress = view?.findViewById<ProgressBar>(R.id.progress)
        val contentScrollView = view?.findViewById<ScrollView>(R.id.contentScrollView)
        progress?.visibility = View.VISIBLE
        contentScrollView?.visibility = View.GONE
    }
}
