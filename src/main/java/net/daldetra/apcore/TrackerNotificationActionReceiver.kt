/*
 * A broadcast receiver that stops TrackerService whenever any broadcast reaches it; the intent's
 * action and extras are never read.
 */
package net.daldetra.apcore

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * The recording notification's pause action: stopping the tracker service pauses the track.
 */
class TrackerNotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        context.stopService(Intent(context, TrackerService::class.java))
    }
}
