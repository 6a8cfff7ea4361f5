/*
 * Adds a borderless close button, pinned to the top end, after the XML children are inflated.
 * Because it is the last child, the FrameLayout draws it above them. Callers set their own click
 * listener on closeButton.
 */
package net.daldetra.android.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton

/**
 * A popup card whose close button sits over its top right corner.
 */
class PopupLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    val closeButton = ImageButton(context).apply {
        setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
        background = null
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        addView(closeButton, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
    }
}
