/*
 * Runs a write on whatever thread executes it, then reports back. completion gets the task itself
 * and the caught Exception, or null when the write succeeded.
 */
package net.daldetra.apcore.sync.packagesync

class PriorityWriteTask(
        private val write: () -> Unit,
        private val completion: (PriorityWriteTask, Exception?) -> Unit
) : Runnable {
    override fun run() {
        var error: Exception? = null
        try {
            write()
        } catch (e: Exception) {
            error = e
        }
        // Throwables that aren't Exceptions, such as Errors, leave run before this call.
        completion(this, error)
    }
}
