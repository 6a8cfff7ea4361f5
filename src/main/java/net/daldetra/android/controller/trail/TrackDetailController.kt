/*
 * Shows one track's title, length, ascent and descent in a detail panel. The track is found by the
 * integer id stored in the construction bundle. The layout-change listener set up in onCreateView
 * keeps collapsedHeight equal to the view's height and pushes each value to the parent controller.
 * onAttach queries the data realm, fills the text views and then calls the base onAttach. If no
 * track matches the id, the views keep whatever their layout defines.
 */
package net.daldetra.android.controller.trail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.trailrunproject.android.R
import kotlin.math.abs
import net.daldetra.android.controller.base.BaseController
import net.daldetra.android.controller.home.DetailController
import net.daldetra.android.controller.home.ParentController
import net.daldetra.android.toPx
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.AppSettings
import net.daldetra.apcore.getDataRealm
import net.daldetra.apcore.models.Track
import net.daldetra.apcore.utils.Numbers
import net.daldetra.aputils.BundleBuilder
import net.daldetra.aputils.LabelType
import net.daldetra.aputils.MeasurementFormattingOptions
import net.daldetra.aputils.MeasurementFormatter
import net.daldetra.aputils.MeasurementType
import net.daldetra.aputils.analytics.Screen

class TrackDetailController(args: Bundle) : BaseController(args), DetailController {

    /**
     * getInt yields 0 when the key is absent, so build instances through newInstance to carry a
     * real id.
     */
    val id: Int = args.getInt(TRACK_ID_KEY)

    companion object {
        val TRACK_ID_KEY = "TrackDetailController.TRACK_ID_KEY"

        fun newInstance(id: Int) : TrackDetailController {
            return TrackDetailController(BundleBuilder(Bundle()).putInt(TRACK_ID_KEY, id).bundle)
        }
    }

    // Forward every change to the parent so it can resize the panel.
    override var collapsedHeight: Int = 0.toPx()
        set(value) {
            field = value
            // While parentController is null the height is only stored here and is not forwarded.
            parentController?.collapsedHeight = value
        }

    override val enabled: Boolean = false

    override val screen: Screen?
        get() = null

    override fun inTransitionWithOffset(offset: Float) {
    }

    override var parentController: ParentController? = null

    override var scrollableView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_track_detail, container, false)
        view.addOnLayoutChangeListener(object  : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                // Runs on every layout pass, e.g. top 100 and bottom 340 give a height of 240; abs
                // keeps the value positive whatever the order.
                collapsedHeight = abs(top - bottom)
            }
        })
        return view
    }

    override fun onAttach(view: View) {
        // use closes the realm when the block ends, so the track is read into the text views
        // inside it.
        AppSession.Session.getDataRealm().use { realm ->
            val track = realm.where(Track::class.java).equalTo("id", id).findFirst()
            if (track != null) {
                view.findViewById<TextView>(R.id.titleTextView).text = track.title

                val distance = MeasurementFormatter(MeasurementType.Distance, AppSettings.measurementSystem, LabelType.Short, listOf(
                    MeasurementFormattingOptions.LabelSpace))
                // The length is passed to the formatter as a Double, and LabelSpace puts a space
                // between the number and its short unit label.
                view.findViewById<TextView>(R.id.lengthTextView).text = distance.format(track.length.toDouble(), true, 0, 1)

                val elevation = Numbers.elevationFormatter
                // toInt truncates fractional values toward zero, so an ascent of 12.9 is shown as
                // 12.
                view.findViewById<TextView>(R.id.ascentTextView).text = elevation.format(track.ascent.toInt())
                view.findViewById<TextView>(R.id.descentTextView).text = elevation.format(track.descent.toInt())
            }
        }
        // The text views are filled before the base onAttach runs.
        super.onAttach(view)
    }

}
