/*
 * Shows details of one Symbol, looked up by the id stored in the constructor arguments. Each time
 * the view attaches, it opens the data Realm, reads the Symbol and fills in the title, icon and
 * description. It also either wires a driving directions button or hides that button. The laid-out
 * height of the view is kept in collapsedHeight, and each new value is forwarded to
 * parentController.
 */
package net.daldetra.android.controller.symbol

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.trailrunproject.android.R
import kotlin.math.abs
import net.daldetra.android.controller.base.BaseController
import net.daldetra.android.controller.home.DetailController
import net.daldetra.android.controller.home.ParentController
import net.daldetra.android.toPx
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.getDataRealm
import net.daldetra.apcore.map.launchDrivingDirections
import net.daldetra.apcore.models.Symbol
import net.daldetra.apcore.models.symbolType
import net.daldetra.apcore.models.toLatLng
import net.daldetra.aputils.BundleBuilder
import net.daldetra.aputils.analytics.Screen

class SymbolDetailController(args: Bundle) : BaseController(args), DetailController {
    companion object {
        val SYMBOL_ID_KEY = "SymbolDetailController.SYMBOL_ID_KEY"

        /**
         * Builds the argument Bundle holding the id, so the id survives controller recreation from
         * its args.
         */
        fun newInstance(id: String): SymbolDetailController {
            return SymbolDetailController(BundleBuilder(Bundle()).putString(SYMBOL_ID_KEY, id).bundle)
        }
    }

    private val id: String

    override var scrollableView: View? = null
    override var parentController: ParentController? = null
    override val screen: Screen?
        get() = null
    override val enabled = false

    /**
     * The setter pushes each new height to parentController; while that is null, the value is only
     * stored here.
     */
    override var collapsedHeight = 0.toPx()
        set(value) {
            field = value
            parentController?.collapsedHeight = value
        }

    init {
        // If the key is missing, the id falls back to "0".
        id = args.getString(SYMBOL_ID_KEY, "0")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val symbolDetailView = inflater.inflate(R.layout.controller_symbol_detail, container, false)

        // Track the laid-out height as the collapsed panel height
        symbolDetailView.addOnLayoutChangeListener { _, _, top, _, bottom, _, _, _, _ -> collapsedHeight = abs(top - bottom) }

        return symbolDetailView
    }

    override fun inTransitionWithOffset(offset: Float) {

    }

    override fun onAttach(view: View) {
        // The Realm closes when the block ends, so the click listener captures latLng and
        // description rather than the managed Symbol.
        getDataRealm(AppSession.Session).use { realm ->
            val symbol = realm.where(Symbol::class.java).equalTo("id", id).findFirst()
            // When no Symbol matches the id, the views keep their layout defaults and the button
            // stays visible with no listener.
            if (symbol != null) {
                view.findViewById<TextView>(R.id.titleTextView).text = symbol.symbolType().title
                view.findViewById<ImageView>(R.id.symbolImageView).setImageResource(symbol.symbolType().iconId!!)
                view.findViewById<TextView>(R.id.descTextView).text = symbol.description

                if (symbol.supportsDrivingDirections) {
                    val latLng = symbol.toLatLng()
                    val description = symbol.description
                    view.findViewById<Button>(R.id.drivingButton).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // A null description is passed as an empty string.
                            activity!!.launchDrivingDirections(latLng, description ?: "")
                        }
                    })
                } else {
                    view.findViewById<Button>(R.id.drivingButton).visibility = View.GONE
                }
            }
        }

        // Called after the views are populated.
        super.onAttach(view)
    }
}
