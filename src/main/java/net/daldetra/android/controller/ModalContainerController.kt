/*
 * Hosts a main child controller and a stack of modal controllers above it, each in its own
 * Conductor child router tied to a FrameLayout from the inflated layout. onCreateView assigns both
 * containers, so the router getters and showModal or dismissModal only work after the view exists.
 * The child controller passed to the constructor becomes the tagged root of the child router once.
 * Modals are pushed and popped with fade transitions.
 */
package net.daldetra.android.controller

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.trailrunproject.android.R

open class ModalContainerController : Controller {

    companion object {

        private const val CHILD_CONTROLLER_TAG = "ChildController"

    }

    protected lateinit var childContainer: FrameLayout
    protected lateinit var modalContainer: FrameLayout

    /**
     * Set only through the constructor; when null, no root is ever placed in the child router.
     */
    private var childController: Controller? = null
        private set

    constructor()

    constructor(args: Bundle): super(args)

    constructor(childController: Controller): this() {
        this.childController = childController
    }

    protected fun getChildRouter(): Router {
        return getChildRouter(childContainer)
    }

    fun getModalRouter(): Router {
        return getChildRouter(modalContainer)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_container, container, false)

        childContainer = view.findViewById(R.id.child_controller)
        modalContainer = view.findViewById(R.id.modal_controller)

        // Lets the modal router pop its last controller, so dismissing the only modal leaves the
        // modal container empty.
        getModalRouter().setPopsLastView(true)

        // Only set the root child once; the router keeps it across view recreation
        if (childController != null && !getChildRouter().hasRootController()) {
            getChildRouter().setRoot(RouterTransaction.with(childController!!).tag(CHILD_CONTROLLER_TAG))
        }
        // RETAIN_DETACH keeps this view alive across detach instead of destroying it.
        setRetainViewMode(Controller.RetainViewMode.RETAIN_DETACH)

        return view
    }

    fun showModal(controller: Controller) {
        getModalRouter().pushController(RouterTransaction.with(controller)
                .pushChangeHandler(FadeChangeHandler())
                .popChangeHandler(FadeChangeHandler()))
    }

    fun dismissModal() {
        // Guard so an empty modal router is not asked to pop.
        if (getModalRouter().hasRootController()) {
            getModalRouter().popCurrentController()
        }
    }

}
