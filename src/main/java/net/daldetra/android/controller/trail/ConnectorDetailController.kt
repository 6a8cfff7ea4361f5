/*
 * Shows a connector trail's title, difficulty symbol and formatted length in a detail panel. The
 * trail is read from the data Realm by the id stored in the arguments Bundle: newInstance writes
 * that Bundle, init reads it back, and onAttach fills the views before calling super. Layout
 * changes on the inflated view feed collapsedHeight, whose setter forwards each value to the
 * parent controller, so the parent follows the panel's height as layout settles.
 */
package net.daldetra.android.controller.trail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.trailrunproject.android.R
import io.realm.kotlin.where
import kotlin.math.abs
import net.daldetra.android.controller.base.BaseController
import net.daldetra.android.controller.home.DetailController
import net.daldetra.android.controller.home.ParentController
import net.daldetra.android.toPx
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.AppSettings
import net.daldetra.apcore.getDataRealm
import net.daldetra.apcore.models.Trail
import net.daldetra.apcore.models.AreaQueries
import net.daldetra.apcore.models.trailDifficulty
import net.daldetra.aputils.BundleBuilder
import net.daldetra.aputils.LabelType
import net.daldetra.aputils.MeasurementFormatter
import net.daldetra.aputils.MeasurementFormattingOptions
import net.daldetra.aputils.MeasurementType
import net.daldetra.aputils.analytics.Screen

class ConnectorDetailController(args: Bundle) : BaseController(args), DetailController {
    /**
     * Set once in init from the Bundle; if the key is absent, getInt yields 0.
     */
    private val trailId: Int

    init {
        trailId = args.getInt(TRAIL_ID_KEY)
    }

    override var scrollableView: View? = null
    override var collapsedHeight = 0.toPx()
        set(value) {
            field = value
            // With no parent attached, the height is only stored locally.
            parentController?.collapsedHeight = value
        }
    override var parentController: ParentController? = null
    override val enabled = false

    override val screen: Screen?
        get() = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        // Height is the absolute distance between top and bottom, e.g. top 100 and bottom 340 give
        // 240.
        return inflater.inflate(R.layout.controller_connector_detail, container, false).apply {
            // Set collapsed height based on layout
            addOnLayoutChangeListener { _, _, top, _, bottom, _, _, _, _ -> collapsedHeight = abs(top - bottom) }
        }
    }

    override fun onAttach(view: View) {
        // use closes the Realm after the block, so the Trail is only read inside it; if no trail
        // has this id, findFirst gives null and the views keep their layout content.
        AppSession.Session.getDataRealm().use {
            it.where<Trail>().equalTo("id", trailId).findFirst()?.run {
                view.findViewById<TextView>(R.id.titleTextView).text = title

                view.findViewById<ImageView>(R.id.symbolImageView).setImageResource(AreaQueries.difficultyImageResource(trailDifficulty(this)))

                val lengthFormatter = MeasurementFormatter(MeasurementType.Distance, AppSettings.measurementSystem, LabelType.Short, listOf(MeasurementFormattingOptions.LabelSpace))
                // The length is formatted as a distance in the current measurement system, with a
                // space before a short label.
                view.findViewById<TextView>(R.id.lengthTextView).text = lengthFormatter.format(length.toDouble(), true, 0, 1)
            }
        }
        // The superclass attach runs only after the views are filled.
        super.onAttach(view)
    }

    /**
     * This panel does nothing during transitions.
     */
    override fun inTransitionWithOffset(offset: Float) {}

    companion object {
        /**
         * The key shared by newInstance and init to pass the trail id.
         */
        val TRAIL_ID_KEY = "ConnectorDetailController.TRAIL_ID_KEY"
        fun newInstance(id: Int): ConnectorDetailController {
            val bundle = BundleBuilder(Bundle())
                    .putInt(TRAIL_ID_KEY, id)
                    .bundle
            return ConnectorDetailController(bundle)
        }
    }
}
