/*
 * Callable singleton that can be passed wherever an (Exception?) -> Unit callback is expected, and
 * logs failed trail-condition updates through Timber.
 */
package net.daldetra.android.controller.traillist

object UpdateTrailConditionsErrorHandler : (Exception?) -> Unit {

    override operator fun invoke(e: Exception?) {
        logError(e)
    }

    private fun logError(error: Exception?) {
        // A null argument is accepted and logs nothing.
        if (error != null) {
            timber.log.Timber.e(error, "Error updating trail condition");
        }
    }
}
