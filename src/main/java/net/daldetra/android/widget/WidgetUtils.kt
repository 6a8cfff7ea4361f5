/*
 * Sets the vertical margins of a list item view from its position flags; call it for each item as
 * it is bound. An item that is both first and last gets two units on both sides.
 */
package net.daldetra.android.widget

import android.view.View
import android.view.ViewGroup
import com.trailrunproject.android.R

object WidgetUtils {

    fun adjustListItemMargins(
        view: View,
        isFirstItem: Boolean,
        isLastItem: Boolean
    ) {
        val layoutParams = view.layoutParams

        // getDimension returns pixels as a float, and toInt truncates it.
        val margin = view.resources.getDimension(R.dimen.unit).toInt()

        // Layout params without margin support are left unchanged.
        if (layoutParams is ViewGroup.MarginLayoutParams) {
            // Neighbouring items add their margins into a gap of two units, so doubling the outer
            // edges matches it. With an 8px unit: 16 at the top, 16 between items, 16 at the
            // bottom.
            layoutParams.topMargin = if (isFirstItem) margin * 2 else margin
            layoutParams.bottomMargin = if (isLastItem) margin * 2 else margin
        }
    }
}
