/*
 * Shows an ongoing, silent tracking notification and refreshes its time and distance text once per
 * second. Construction does the whole setup in order: the builder is created and handed to the
 * callback, a Realm query on TrackRecord starts feeding distance and the starting duration, and a
 * coroutine loop reads that shared state to post the notification. The loop owns the elapsed-time
 * count, and the Realm listener only writes the distance. shutdown releases the tracker Realm.
 */
package net.daldetra.apcore

import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import timber.log.Timber
import io.realm.RealmResults
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.daldetra.apcore.models.TrackRecord
import net.daldetra.apcore.models.duration
import net.daldetra.apcore.utils.Numbers
import net.daldetra.aputils.MeasurementFormatter

class TrackerNotificationManager(val context: Context, val coroutineScope: CoroutineScope, val notifReadyHandler: ((NotificationCompat.Builder) -> Unit)) {

    companion object {
        /**
         * Set by the host before construction, because buildRecordingNotification reads these
         * values only once.
         */
        var mainActivityPendingIntent: PendingIntent? = null
        var appName: String = "The Project"
        var notificationAccentColor: Int? = null
    }

    private var notifBuilder: NotificationCompat.Builder? = null

    private val trackerRealm by lazy {
        getTrackerRealm(AppSession.Session)
    }

    private var tracks: RealmResults<TrackRecord>? = null

    /**
     * Elapsed time in milliseconds. It is seeded once from the stored track, then advanced locally
     * by the update loop.
     */
    private var duration: Long = 0

    private var distance: Float = 0f

    private val lengthFormatter: MeasurementFormatter = Numbers.lengthFormatter

    private var notificationManager: NotificationManagerCompat? = NotificationManagerCompat.from(context)

    init {
        buildRecordingNotification()
        startMonitoringTrack()
        startUpdatingNotification()
    }

    /**
     * Builds the builder that the update loop later reuses, and passes it to notifReadyHandler so
     * the host can use it right away.
     */
    fun buildRecordingNotification() {

        //delete the old channel if it's misconfigured
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val notificationChannel = notificationManager?.getNotificationChannel("daldetra")

            // Android does not let an app change an existing channel's importance or sound, so a
            // stale channel must be deleted before it can be recreated with high importance and no
            // sound.
            if (notificationChannel != null && (notificationChannel.importance != NotificationManagerCompat.IMPORTANCE_HIGH || notificationChannel.sound != null)) {
                notificationManager?.deleteNotificationChannel("daldetra")
            }

            NotificationChannel("daldetra", "Tracking", NotificationManagerCompat.IMPORTANCE_HIGH).apply {
                setSound(null, null)

                notificationManager?.createNotificationChannel(this)
            }
        }

        val notificationBuilder = NotificationCompat.Builder(context, "daldetra")
            .setSmallIcon(R.drawable.logo_notif)
            .setPriority(NotificationCompat.PRIORITY_MAX)

        notificationAccentColor?.let {
            notificationBuilder.color = context.resources.getColor(it)
        }

        notificationBuilder.setContentTitle(context.getString(R.string.tracking_notification_title, appName))
            .setContentText("Time: 00:00:00   Distance: 0.0mi")
            .setSound(null)
            .setOngoing(true)

        mainActivityPendingIntent?.let {
            notificationBuilder.setContentIntent(it)
        }

        val pauseIntent = Intent(context, TrackerNotificationActionReceiver::class.java)
        // Request code 17 ties the pause action's broadcast to TrackerNotificationActionReceiver.
        val pausePendingIntent: PendingIntent = PendingIntent.getBroadcast(context, 17, pauseIntent, 0)
        notificationBuilder.addAction(R.drawable.green, "pause", pausePendingIntent)

        notifBuilder = notificationBuilder

        // The handler receives the builder with its placeholder text, before the first timed
        // update.
        notifReadyHandler(notificationBuilder)
    }

    private fun startMonitoringTrack() {
        // The query runs asynchronously, so the values stay at zero until the listener's first
        // callback.
        tracks = trackerRealm.where(TrackRecord::class.java).findAllAsync()
        tracks?.addChangeListener { results ->
            if (results.any()) {
                // Only the first result is read, so the code treats one record as the active
                // track.
                val track = results.first()
                if (track != null) {
                    distance = track.distance

                    // Duration is taken from the record only while it is still zero. For example,
                    // a stored 65000 ms becomes 66000 ms after the next tick, and later record
                    // changes leave it alone.
                    if (duration == 0L) {
                        duration = track.duration
                    }
                }
            }
        }
    }

    /**
     * Drops the results reference and closes the Realm. Failures are logged, not rethrown.
     */
    fun shutdown() {
        try {
            tracks = null
            trackerRealm.close()
        } catch (ex: Exception) {
            Timber.e(ex, "Error closing resources")
        }
    }


    private fun startUpdatingNotification() {

        coroutineScope.launch(Dispatchers.Default) {
            delay(1000L)

            // The loop has no exit condition and stops only when coroutineScope is cancelled,
            // because delay can be cancelled.
            while (true) {
                duration += 1000L

                // The text update and notify run on the main thread, and each post reuses
                // notification id 2711, so the same notification is replaced each time.
                withContext(Dispatchers.Main) {
                    notifBuilder?.let { builder ->
                        builder.setContentText("Time: ${Numbers.formatDuration(duration)}   Distance: ${lengthFormatter.format(distance, minFractionDigits = 0, maxFractionDigits = 1)}")

                        notificationManager?.notify(2711, builder.build())
                    }
                }

                delay(1000L)
            }
        }
    }


}
