package net.daldetra.android.controller.trail

import android.view.View

/**
 * Wrapper class that allows easier onClick listeners with lambdas in Kotlin
 */
private class FunctionClickListener(private val onClickFunction: (View) -> Unit) : View.OnClickListener {
    /**
     * Passes the clicked view straight to the wrapped function.
     */
    override fun onClick(view: View) { onClickFunction(view) }
}
