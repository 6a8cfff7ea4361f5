package net.daldetra.android.controller.base

import android.os.Bundle
import android.view.View
import com.bluelinelabs.conductor.Controller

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
}
