package net.daldetra.apcore.sync.usersync

import net.daldetra.aputils.sync.SyncTaskListener
import java.util.concurrent.CountDownLatch

/**
 * Lists each kind of user item that syncs, with its path and the endpoint used for it, and builds
 * its sync task. endpoint defaults to path, and only GPSTrack has a different one. No entry sets
 * typeName, so it is null for all of them.
 */
enum class UserItem(val path: String, val typeName: String? = null, val endpoint: String = path) {
    TrailTodo("user/trailTodos"),
    GemTodo("user/gemTodos"),
    TrailCheckIn("user/trailCheckins"),
    GemCheckin("user/gemCheckins"),
    TrailRating("user/trailRatings"),
    GemRating("user/gemRatings"),
    PhotoRating("user/photoRatings"),
    TrailConditionReport("user/trailConditions"),
    GPSTrack("user/tracks", endpoint = "tracks");

    /**
     * Every task built here shares the caller's latch and listener. The when is exhaustive, so a
     * new entry needs its own branch here.
     */
    fun createSyncTask(doneSignal: CountDownLatch, listener: SyncTaskListener): UserItemSyncTask = when (this) {
        TrailTodo -> TrailTodoSyncTask(doneSignal, listener)
        GemTodo -> GemTodoSyncTask(doneSignal, listener)
        TrailCheckIn -> TrailCheckinSyncTask(doneSignal, listener)
        GemCheckin -> GemCheckinSyncTask(doneSignal, listener)
        TrailRating -> TrailRatingSyncTask(doneSignal, listener)
        GemRating -> GemRatingSyncTask(doneSignal, listener)
        PhotoRating -> PhotoRatingSyncTask(doneSignal, listener)
        TrailConditionReport -> TrailConditionReportSyncTask(doneSignal, listener)
        GPSTrack -> GPSTrackSyncTask(doneSignal, listener)
    }
}
