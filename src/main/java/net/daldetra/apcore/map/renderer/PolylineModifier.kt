/*
 * Applies polyline add, remove, refresh and label requests on the main thread, a few at a time.
 * Any thread enqueues under the shared lock and posts a blank message; handleMessage runs up to
 * ten tasks per message, writes into polylineMap, and reposts every 10 ms while work remains. It
 * also stays registered as an idle handler until the queues empty, then unregisters and wakes
 * threads blocked in waitUntilFree.
 */
package net.daldetra.apcore.map.renderer

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.MessageQueue

import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

class PolylineModifier(private val polylineMap: MutableMap<Int, PolylineRenderer>) : Handler(Looper.getMainLooper()), MessageQueue.IdleHandler {

    /**
     * Only touched in handleMessage on the main thread.
     */
    private var listenerAdded: Boolean = false
    /**
     * Reentrant because isBusy locks again while handleMessage and waitUntilFree already hold it.
     */
    private val lock = ReentrantLock()
    private val busyCondition: Condition = lock.newCondition()
    private val addQueue: Queue<PolylineRenderer> = LinkedList()
    private val removeQueue: Queue<PolylineRenderer> = LinkedList()
    private val refreshQueue: Queue<PolylineRenderer> = LinkedList()
    private val labelQueue: Queue<LabelTrailsRequest> = LinkedList()

    /**
     * Posting before adding is fine, because handleMessage takes this lock before reading the
     * queues.
     */
    fun addPolyline(renderer: PolylineRenderer) {
        lock.lock()
        this.sendEmptyMessage(BLANK_MESSAGE)
        this.addQueue.add(renderer)
        lock.unlock()
    }

    fun refreshPolyline(renderer: PolylineRenderer) {
        lock.lock()
        this.sendEmptyMessage(BLANK_MESSAGE)
        this.refreshQueue.add(renderer)
        lock.unlock()
    }

    fun removePolyline(renderer: PolylineRenderer) {
        lock.lock()
        this.sendEmptyMessage(BLANK_MESSAGE)
        this.removeQueue.add(renderer)
        lock.unlock()
    }

    fun removePolylines(renderers: Collection<PolylineRenderer>) {
        lock.lock()
        this.sendEmptyMessage(BLANK_MESSAGE)
        this.removeQueue.addAll(renderers)
        lock.unlock()
    }

    fun updateLabels(request: LabelTrailsRequest) {
        lock.lock()
        this.sendEmptyMessage(BLANK_MESSAGE)
        this.labelQueue.add(request)
        lock.unlock()
    }

    override fun handleMessage(msg: Message) {
        if (!this.listenerAdded) {
            Looper.myQueue().addIdleHandler(this)
            this.listenerAdded = true
        }
        // Pending duplicates are dropped, since one run serves every request queued so far.
        this.removeMessages(BLANK_MESSAGE)
        this.lock.lock()
        try {
            // Each call runs at most one task and does nothing on empty queues.
            for (i in 0..9) { // only try 10 at a time
                this.performNextTask()
            }
            // Once the queues are empty, idle callbacks stop and waiters are released.
            if (!this.isBusy()) {
                this.listenerAdded = false
                Looper.myQueue().removeIdleHandler(this)
                busyCondition.signalAll()
            } else {
                this.sendEmptyMessageDelayed(BLANK_MESSAGE, 10)
            }
        } finally {
            lock.unlock()
        }
    }

    /**
     * Takes from the first non-empty queue, so all adds go before any remove, refresh or label
     * request.
     */
    private fun performNextTask() {
        if (!this.addQueue.isEmpty()) {
            val polylineRenderer = this.addQueue.poll()!!
            polylineRenderer.prepare()
            this.polylineMap[polylineRenderer.id()] = polylineRenderer
        } else if (!this.removeQueue.isEmpty()) {
            val polylineRenderer = this.removeQueue.poll()!!
            // An entry is removed only if isObsolete() reports true.
            if (polylineRenderer.isObsolete())
                this.polylineMap -= polylineRenderer.id()
        } else if (!this.refreshQueue.isEmpty()) {
            val polylineRenderer = this.refreshQueue.poll()!!
            polylineRenderer.reset()
            polylineRenderer.isObsolete()
            polylineRenderer.prepare()
            // An existing entry for this id is left in place.
            if (!polylineMap.containsKey(polylineRenderer.id()))
                polylineMap[polylineRenderer.id()] = polylineRenderer
        } else if (!labelQueue.isEmpty()) {
            val request = labelQueue.poll()!!
            request.target.rendererUpdated(request.renderer)
        }
    }

    fun isBusy(): Boolean {
        try {
            lock.lock()
            return !this.addQueue.isEmpty() || !this.removeQueue.isEmpty() || !this.refreshQueue.isEmpty() || !this.labelQueue.isEmpty()
        } finally {
            lock.unlock()
        }
    }

    /**
     * Returning true keeps this registered, so each idle period of the main queue posts another
     * batch.
     */
    override fun queueIdle(): Boolean {
        this.sendEmptyMessage(BLANK_MESSAGE)
        return true
    }

    /**
     * The only signal comes from handleMessage on the main thread, so calling this on the main
     * thread while work is pending waits forever.
     */
    fun waitUntilFree() {
        while (this.isBusy()) {
            this.sendEmptyMessage(BLANK_MESSAGE)
            lock.lock()
            try {
                // Rechecking under the lock avoids awaiting after the final signal was already
                // sent.
                if (this.isBusy()) {
                    busyCondition.await()
                }
            } catch (e: InterruptedException) {
                throw RuntimeException(e)
            } finally {
                lock.unlock()
            }
        }
    }


    companion object {
        /**
         * A single shared value lets removeMessages cancel every pending post at once.
         */
        private const val BLANK_MESSAGE = -101
    }
}
