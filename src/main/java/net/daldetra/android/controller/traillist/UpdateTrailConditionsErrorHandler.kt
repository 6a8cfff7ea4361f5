package net.daldetra.android.controller.traillist

/**
 * Passable directly as an error callback.
 */
object UpdateTrailConditionsErrorHandler : (Exception?) -> Unit {

    override operator fun invoke(e: Exception?) {
        logError(e)
    }

    private fun logError(error: Exception?) {
        // A null error is silently ignored.
        if (error != null) {
            b.a.a_2.c(error, "Error updating trail condition");
        }
    }
}
