/*
 * A Service that is its own coroutine scope on the main dispatcher. The SupervisorJob keeps one
 * failing child from cancelling the others, and onDestroy cancels every child before the service
 * itself ends.
 */
package net.daldetra.apcore

import android.app.Service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlin.coroutines.CoroutineContext

/**
 * A service whose coroutines run on the main thread and end with it.
 */
abstract class BaseService : Service(), CoroutineScope {
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Main

    override fun onDestroy() {
        cancel()
        super.onDestroy()
    }
}
