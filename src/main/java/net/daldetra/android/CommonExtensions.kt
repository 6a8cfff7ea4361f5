/*
 * Small shared extensions. They convert dp to pixels with the system density, dispose an Rx
 * subscription only once, and pop a Conductor router's top controller only when the router has a
 * root.
 */
package net.daldetra.android

import android.content.res.Resources
import com.bluelinelabs.conductor.Router
import io.reactivex.disposables.Disposable

/**
 * Uses system display density and truncates: at 2.625, 10.toPx() gives 26.
 */
fun Int.toPx(): Int {
  val metrics = Resources.getSystem().displayMetrics
  return (this * metrics.density).toInt()
}

/**
 * Checks isDisposed first, so repeat calls skip dispose.
 */
fun Disposable.safeDispose() {
  if (!isDisposed) dispose()
}

fun Router.safePopCurrentController() {
  if (hasRootController()) {
    popCurrentController()
  }
}
