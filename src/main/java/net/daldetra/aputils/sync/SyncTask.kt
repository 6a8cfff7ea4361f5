/*
 * Serves as the base for sync work run as a Callable, tracking progress across named phases.
 * Subclasses call updateProgress with a phase id and fraction. It folds finished phases into a
 * running total and sets progress, whose setter forwards sizable changes to the SyncTaskListener.
 * It then notifies registered ProgressListeners under a lock. progressFlowable exposes the same
 * updates as an Rx stream, adding one listener per subscription and removing it on cancel.
 */
package net.daldetra.aputils.sync

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.abs

@Suppress("unused")
abstract class SyncTask(
        val doneSignal: CountDownLatch, val listener: SyncTaskListener
) : Callable<SyncResult> {
    var error: Exception? = null
    var progress = 0f
        set(value) {
            val tempProg = field
            field = value
            // Forwards only changes larger than 0.01 measured against prevProgress, so the
            // SyncTaskListener does not hear every tiny step.
            if (abs(field - prevProgress) > 0.01) {
                listener.onProgressUpdate(value, this)
                prevProgress = tempProg
            }
        }
    var size: Int = 0

    private var prevProgress = 0f
    private var phaseId: String? = null
    private var phaseProgress = 0f
    private var baseProgress = 0f
    private val progressListeners = mutableListOf<ProgressListener>()
    private val progressLock = ReentrantLock()

    open fun updateProgress(id: String?, prog: Float, phaseTotal: Float) {
        // The phase's share is prog scaled by phaseTotal and capped at phaseTotal. For example,
        // prog 0.4 with phaseTotal 0.5 gives 0.2, while prog 1.5 gives 0.5.
        val min = minOf(prog * phaseTotal, phaseTotal)
        // A change of phase adds the finished phase's share to the base progress
        if (phaseId != null && phaseId != id) {
            baseProgress += phaseProgress
        }
        phaseProgress = min
        progress = baseProgress + phaseProgress
        phaseId = id

        // The lock is held while iterating, so register and unregister calls from other threads
        // cannot change the list mid-loop.
        progressLock.lock()
        progressListeners.forEach { listener -> listener.onProgressUpdate(progress) }
        progressLock.unlock()
    }

    fun registerProgressListener(listener: ProgressListener) {
        progressLock.lock()
        progressListeners.add(listener)
        progressLock.unlock()
    }

    fun unregisterProgressListener(listener: ProgressListener) {
        progressLock.lock()
        progressListeners.remove(listener)
        progressLock.unlock()
    }

    fun progressFlowable(): Flowable<Float> {
        return Flowable.create(
                object : FlowableOnSubscribe<Float> {
                    inner class EmitterProgressListener(
                            private val emitter: FlowableEmitter<Float>
                    ) : ProgressListener {
                        override fun onProgressUpdate(progress: Float) {
                            this.emitter.onNext(progress)
                        }
                    }

                    override fun subscribe(emitter: FlowableEmitter<Float>) {
                        val progressListener = EmitterProgressListener(emitter)
                        registerProgressListener(progressListener)
                        // Cancelling or disposing the subscription unregisters its listener.
                        // BackpressureStrategy.LATEST keeps only the newest value for slow
                        // consumers.
                        emitter.setCancellable { unregisterProgressListener(progressListener) }
                    }
                },
                BackpressureStrategy.LATEST)
    }
}
