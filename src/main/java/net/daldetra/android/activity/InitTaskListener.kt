/*
 * Callback through which a background init task reports success or failure.
 */
package net.daldetra.android.activity

interface InitTaskListener {
    fun onComplete()
    fun onError(error: Throwable)
}
