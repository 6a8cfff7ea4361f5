/*
 * A vertical panel that switches its first descendant TextView between two lines and unlimited
 * lines on every tap. Each change is reported to an optional listener. After a layout change it
 * also reports whether expanding could show more.
 */
package net.daldetra.aputils.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A panel whose first text (the content) shows [collapsedLines] lines until the panel is tapped.
 */
class ExpandablePanel(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    interface OnExpandListener {
        fun onExpand(handle: View, content: View)
        fun onCollapse(handle: View, content: View)
        fun onLayout(canExpand: Boolean)
    }

    private val collapsedLines = 2
    private var expanded = false
    private var expandListener: OnExpandListener? = null

    init {
        orientation = VERTICAL
        setOnClickListener { setExpanded(!expanded) }
    }

    private val content: TextView?
        get() = firstText(this)

    /**
     * Searches depth-first in child order, starting with the panel itself, and stops at the first
     * TextView found.
     */
    private fun firstText(view: View): TextView? = view as? TextView ?: (view as? ViewGroup)?.let { group ->
        (0 until group.childCount).asSequence().mapNotNull { firstText(group.getChildAt(it)) }.firstOrNull()
    }

    fun setExpandListener(listener: OnExpandListener) {
        expandListener = listener
    }

    fun setExpanded(expand: Boolean) {
        expanded = expand
        // expanded is recorded before the lookup, so a panel without text still flips its state on
        // every tap.
        val text = content ?: return
        text.maxLines = if (expand) Int.MAX_VALUE else collapsedLines
        if (expand) expandListener?.onExpand(this, text) else expandListener?.onCollapse(this, text)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // The text counts as expandable when it is already expanded or has more than
        // collapsedLines lines. Only layouts whose size or position changed trigger this report.
        if (changed) content?.let { expandListener?.onLayout(expanded || it.lineCount > collapsedLines) }
    }
}
