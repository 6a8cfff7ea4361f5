/*
 * Starts app-wide services once per process, skipping all setup inside the LeakCanary analysis
 * process. It compacts the data Realm when the stored compact time is old enough, registers
 * ApJobCreator with JobManager and starts a background remote-config fetch. The scheduling methods
 * below create or cancel JobManager requests by job tag, so they need onCreate to have created the
 * JobManager first.
 */
package net.daldetra.android

import android.content.Context
import androidx.multidex.MultiDexApplication
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobRequest
import com.facebook.appevents.AppEventsLogger
import com.squareup.leakcanary.LeakCanary
import com.trailrunproject.android.BuildConfig
import com.trailrunproject.android.R
import io.realm.Realm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.AppSettings
import net.daldetra.apcore.TrackerNotificationManager
import net.daldetra.apcore.analytics.RemoteConfig
import net.daldetra.apcore.getDataRealmConfiguration
import timber.log.Timber

class App : MultiDexApplication() {

  companion object {
    lateinit var sharedApp: App
      private set
  }

  /**
   * Read again from the build flavor each time; any flavor other than trailrun throws, which would
   * fail onCreate at session start.
   */
  val app: net.daldetra.aputils.App
    get() = when (BuildConfig.FLAVOR) {
      "trailrun" -> net.daldetra.aputils.App.TrailRunProject
      else -> throw IllegalStateException("Flavor doesn't map to app")
    }

  override fun onCreate() {
    super.onCreate()
    sharedApp = this

    val context: Context = this
    if (LeakCanary.isInAnalyzerProcess(context)) {
      // This process is dedicated to LeakCanary for heap analysis.
      // You should not init your app in this process.
      return
    }
    LeakCanary.install(this)

    Realm.init(context)
    AppEventsLogger.activateApp(this)

    Timber.plant(LogTree())
    AppSession.Session.start(context, app)

    // compact local Realm every 30 days
    if (AppSettings.lastCompactTime < System.currentTimeMillis() - 2592000000L) {
      // The time is saved before compacting, so a failed or throwing compaction still waits a full
      // interval before the next try.
      AppSettings.lastCompactTime = System.currentTimeMillis()
      try {
        val success = Realm.compactRealm(AppSession.Session.getDataRealmConfiguration())
        if (!success) Timber.d("compactRealm failed")
      } catch (e: Throwable) {
        Timber.e(e, "compactRealm failed")
      }
    }

    JobManager.create(context).addJobCreator(ApJobCreator())
    TrackerNotificationManager.notificationAccentColor = R.color.colorPrimary

    // update remote config
    GlobalScope.async(Dispatchers.IO) {
      RemoteConfig.fetchRemoteConfig(false)
    }
  }

  fun unscheduleUserSync() {
    // Cancels each pending user-sync request, so user sync stays off until scheduleUserSync runs
    // again.
    for (request in JobManager.instance().getAllJobRequestsForTag(UserSyncJob.getTag())) {
      request.cancelAndEdit()
    }
  }

  fun scheduleUserSync() {
    // Repeats weekly (7*24*60*60*1000 = 604,800,000 ms), only while the device is idle, charging
    // and connected; setUpdateCurrent replaces an existing request with this tag.
    JobRequest.Builder(UserSyncJob.getTag())
        .setRequiresDeviceIdle(true)
        .setRequiresCharging(true)
        .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
        .setRequirementsEnforced(true)
        .setUpdateCurrent(true)
        .setPeriodic(
            7 * 24 * 60 * 60 * 1000L
        )
        .build()
        .schedule()
  }

  @Suppress("unused")
  fun schedulePackageSync() {
    // Repeats daily (86,400,000 ms) once connected, with charging not required.
    JobRequest.Builder(PackageSyncJob.getTag())
        .setRequiresCharging(false)
        .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
        .setRequirementsEnforced(true)
        .setUpdateCurrent(true)
        .setPeriodic(
            24 * 60 * 60 * 1000L
        )
        .build()
        .schedule()
  }
}
