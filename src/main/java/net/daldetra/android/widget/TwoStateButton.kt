/*
 * Keeps the current state and the two background ids. Each setter reapplies the current state, so
 * the ids and the state can be set in any order. An id of 0 means not set and leaves the existing
 * background in place.
 */
package net.daldetra.android.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton

/**
 * An image button showing one background when on and another when off.
 */
class TwoStateButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageButton(context, attrs) {

    enum class State { On, Off }

    private var current = State.Off
    private var onResId = 0
    private var offResId = 0

    fun setOnResId(resId: Int) {
        onResId = resId
        setState(current)
    }

    fun setOffResId(resId: Int) {
        offResId = resId
        setState(current)
    }

    fun setState(state: State) {
        current = state
        val resId = if (state == State.On) onResId else offResId
        if (resId != 0) setBackgroundResource(resId)
    }
}
