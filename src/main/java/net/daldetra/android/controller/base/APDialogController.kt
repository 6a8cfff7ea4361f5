/*
 * A dialog built in code and shown by pushing it on a router. A half-transparent scrim fills the
 * container, with a white box centred in it. Every button dismisses the dialog by popping this
 * controller until a caller sets its own click listener. The views exist only after onCreateView,
 * so callers configure them from then on. The detach callback lets the pushing screen react when
 * the dialog's view goes away.
 */
package net.daldetra.android.controller.base

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.bluelinelabs.conductor.Controller

/**
 * A dialog shown by pushing it on a router: a head and body text, an edit text (hidden), a primary
 * and a secondary button and a close button (hidden); each button dismisses it unless replaced.
 */
open class APDialogController(private val detachCallback: (() -> Unit)? = null) : Controller() {

    lateinit var headText: TextView
    lateinit var bodyText: TextView
    lateinit var renameEditText: EditText
    lateinit var primaryButton: Button
    lateinit var secondaryButton: Button
    lateinit var closeButton: Button

    /**
     * The hosting activity, or null while the controller is not attached to one.
     */
    val context: Context?
        get() = activity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val c = container.context
        // Padding is given in raw pixels, 40 on each side, and is not scaled by density.
        val box = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.WHITE); setPadding(40, 40, 40, 40) }
        // The close button is hidden until a caller makes it visible.
        closeButton = Button(c).apply { text = "×"; visibility = View.GONE }
        headText = TextView(c)
        bodyText = TextView(c)
        renameEditText = EditText(c).apply { visibility = View.GONE; setSingleLine() }
        primaryButton = Button(c).apply { setText(android.R.string.ok) }
        secondaryButton = Button(c).apply { setText(android.R.string.cancel) }
        // The views are stacked in this order: close, head, body, edit text, primary, secondary.
        listOf(closeButton, headText, bodyText, renameEditText, primaryButton, secondaryButton).forEach { box.addView(it) }
        // Replacing one of these listeners also drops dismissal, so the new listener must call
        // dismissDialog itself.
        listOf(closeButton, primaryButton, secondaryButton).forEach { it.setOnClickListener { dismissDialog() } }
        return FrameLayout(c).apply {
            // The alpha is 0x80, which is 128 of 255, about half-transparent black. The literal is
            // a Long because it exceeds Int range, hence toInt.
            setBackgroundColor(0x80000000.toInt())
            // A clickable scrim consumes touches, so taps outside the box neither reach the screen
            // below nor dismiss the dialog.
            isClickable = true
            addView(box, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
        // Runs on every detach of the view, not only when the dialog is dismissed.
        detachCallback?.invoke()
    }

    fun dismissDialog() {
        router.popController(this)
    }
}
