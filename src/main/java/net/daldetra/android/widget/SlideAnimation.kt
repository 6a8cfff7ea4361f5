/*
 * Moves the view vertically over 250 ms, and fillAfter keeps the end offset. For example, from 0
 * to 200 at interpolatedTime 0.5 gives 0 + 200 × 0.5 = 100 px.
 */
package net.daldetra.android.widget

import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation

/**
 * Slides [view] down by [fromOffset] pixels at the start to [toOffset] pixels at the end.
 */
class SlideAnimation(val view: View, private val fromOffset: Int, private val toOffset: Int) : Animation() {
    init {
        duration = 250
        fillAfter = true
    }

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        t.matrix.setTranslate(0f, fromOffset + (toOffset - fromOffset) * interpolatedTime)
    }
}
