/*
 * A started service that begins location tracking when created and stops it when destroyed. It
 * enters the foreground only once its notification manager hands back a built notification. The
 * serviceRunning flag records whether an instance is currently alive.
 */
package net.daldetra.apcore

import android.content.Intent
import android.os.IBinder
import timber.log.Timber

class TrackerService : BaseService() {

    companion object {
        /**
         * Process-wide and not persisted; it is true only between onCreate and onDestroy of an
         * instance.
         */
        var serviceRunning = false
    }

    lateinit var locationManager: TrackerLocationManager
    lateinit var trackerNotifManager: TrackerNotificationManager

    override fun onCreate() {
        Timber.d("onCreate")
        super.onCreate()

        locationManager = TrackerLocationManager(this)
        locationManager.start()

        // The notification manager decides when to call notifReadyHandler, which promotes the service
        // with the notification it has built.
        trackerNotifManager = TrackerNotificationManager(
            this,
            this,
            notifReadyHandler = {
                startForeground(
                    2711,
                    it.build()
                )
            }
        )

        serviceRunning = true
    }

    override fun onDestroy() {
        Timber.i("onDestroy")
        super.onDestroy()

        locationManager.stop()
        trackerNotifManager.shutdown()

        // Cleared last, after both managers have been stopped.
        serviceRunning = false
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Returning null means clients cannot bind; the service only runs when started.
        return null
    }
}
