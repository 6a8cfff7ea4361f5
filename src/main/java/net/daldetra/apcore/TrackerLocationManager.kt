/*
 * Starting hands the context to TrackRecorder.restore and stopping calls TrackRecorder.shutdown;
 * no state is kept here.
 */
package net.daldetra.apcore

import android.content.Context

/**
 * Feeds the device's positions to the current track while started.
 */
class TrackerLocationManager(val context: Context) {
    fun start() = TrackRecorder.restore(context)

    fun stop() = TrackRecorder.shutdown()
}
