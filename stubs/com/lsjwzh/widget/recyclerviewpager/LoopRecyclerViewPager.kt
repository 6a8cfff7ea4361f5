// Stand-in for recyclerviewpager's LoopRecyclerViewPager (com.lsjwzh.widget.recyclerviewpager): a RecyclerView
// that pages one item at a time and loops, its adapter's items repeating endlessly both ways.
package com.lsjwzh.widget.recyclerviewpager

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.sign

/**
 * Only a Context constructor here, so unlike the real view it cannot be inflated from a layout
 * file, which needs a Context and AttributeSet constructor.
 */
class LoopRecyclerViewPager(context: Context) : RecyclerView(context) {
    private var triggerOffset = 0.25f
    private var flingFactor = 0.15f
    private var dragStart = 0

    /** How far (a share of the page) a drag must go to turn the page. */
    fun setTriggerOffset(offset: Float) {
        triggerOffset = offset
    }

    /** How many pages a fling turns, per page-width-per-second of speed. */
    fun setFlingFactor(factor: Float) {
        flingFactor = factor
    }

    /** The adapter position of the page in view; it grows past the item count, as pages loop. */
    val currentPosition: Int
        get() {
            val child = getChildAt(0) ?: return NO_POSITION
            val page = if (child.right < width / 2 && childCount > 1) getChildAt(1) else child
            return getChildAdapterPosition(page)
        }

    override fun setAdapter(adapter: Adapter<*>?) {
        super.setAdapter(adapter?.let { Looping(it) })
        if (adapter != null && adapter.itemCount > 0) scrollToPosition(LOOPS / 2 * adapter.itemCount)
    }

    override fun smoothScrollToPosition(position: Int) {
        layoutManager?.startSmoothScroll(object : LinearSmoothScroller(context) {
            override fun getHorizontalSnapPreference() = SNAP_TO_START
        }.apply { targetPosition = position })
    }

    override fun fling(velocityX: Int, velocityY: Int): Boolean {
        if (width == 0) return false
        // Uses only horizontal speed; velocityY is ignored, so vertical flings do not page here,
        // unlike the real pager.
        val pages = (velocityX * flingFactor / width).toInt()
        smoothScrollToPosition(dragStart + if (pages == 0) velocityX.sign else pages)
        return true
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        if (state == SCROLL_STATE_DRAGGING) dragStart = currentPosition
        if (state == SCROLL_STATE_IDLE && childCount > 0) {
            val page = getChildAt(0)
            val position = getChildAdapterPosition(page)
            val target = if (position >= dragStart) {
                if (-page.left > width * triggerOffset) position + 1 else position
            } else {
                if (page.right > width * triggerOffset) position else position + 1
            }
            if (page.left != 0) smoothScrollToPosition(target)
        }
    }

    private class Looping<VH : ViewHolder>(val inner: Adapter<VH>) : Adapter<VH>() {
        init {
            inner.registerAdapterDataObserver(object : AdapterDataObserver() {
                override fun onChanged() = notifyDataSetChanged()
            })
        }

        override fun getItemCount() = if (inner.itemCount == 0) 0 else inner.itemCount * LOOPS
        override fun getItemViewType(position: Int) = inner.getItemViewType(position % inner.itemCount)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = inner.onCreateViewHolder(parent, viewType)
        override fun onBindViewHolder(holder: VH, position: Int) = inner.onBindViewHolder(holder, position % inner.itemCount)
    }

    private companion object {
        const val LOOPS = 1000
    }
}
