/*
 * Base of the app's screens. Each time its view attaches, it reports its screen through
 * reportScreenView unless a subclass turns that off. pushController fades the new controller in on
 * the same router. It keeps this screen's view under an APDialogController so the dialog's scrim
 * shows it.
 */
package net.daldetra.android.controller.base

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler

/**
 * A screen of the app; it reports itself to analytics each time its view attaches, unless
 * reportScreenOnAttach says otherwise (a pager reports its pages as they are selected).
 */
abstract class BaseController(args: Bundle = Bundle()) : Controller(args), AppScreen {

    open val reportScreenOnAttach: Boolean
        get() = true

    override fun onAttach(view: View) {
        super.onAttach(view)
        if (reportScreenOnAttach) {
            reportScreenView(activity)
        }
    }

    /**
     * Pushes controller on this screen's router; a dialog keeps this screen visible beneath it.
     */
    fun pushController(controller: Controller) {
        // A fade handler with removesFromView false leaves the screen below attached during and
        // after the push.
        val removesFromView = controller !is APDialogController
        router.pushController(RouterTransaction.with(controller)
                .pushChangeHandler(FadeChangeHandler(removesFromView)).popChangeHandler(FadeChangeHandler(removesFromView)))
    }

    fun launchIntent(intent: Intent) {
        // Starts the activity through this controller, which needs it to be attached to an
        // activity.
        startActivity(intent)
    }
}
