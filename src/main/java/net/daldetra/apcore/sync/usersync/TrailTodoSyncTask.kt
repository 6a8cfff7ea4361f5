/*
 * Syncs the user's trail to-do list, where the server response is a JSON array of trail ids.
 * Before objects are built, ids whose Trail is not yet in Realm are gathered and passed to
 * cacheTrails. constructObject then wraps each id in a Synced TrailTodo, and it throws if the
 * Trail is still absent. cachePreSyncIds and diffSyncItems capture the active to-do trail ids
 * before and after sync through the shared preSyncIdCache, and a NewTrailTodosEvent is posted when
 * the list has grown.
 */
package net.daldetra.apcore.sync.usersync

import io.realm.Realm
import java.util.concurrent.CountDownLatch
import net.daldetra.apcore.models.Trail
import net.daldetra.apcore.models.TrailTodo
import net.daldetra.apcore.models.UserItemStatus
import net.daldetra.apcore.models.UserSyncItem
import net.daldetra.aputils.sync.SyncTaskListener
import net.daldetra.aputils.log.Logger
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray

class TrailTodoSyncTask(doneSignal: CountDownLatch, listener: SyncTaskListener) : UserItemSyncTask(UserItem.TrailTodo, doneSignal, listener) {

    override fun getAdditionalPreSyncData(realm: Realm, response: JSONArray) {

        // Add missing todo trails to cache
        val todoNotInCache = ArrayList<Int>()
        for (i in 0 until response.length()) {
            val trailId = response[i]
            // Non-Int entries are skipped, and only ids with no local Trail are collected, so
            // cacheTrails may receive an empty list.
            if (trailId is Int) {
                if (realm.where(Trail::class.java).equalTo(Trail::id.name, trailId).findFirst() == null) {
                    todoNotInCache.add(trailId)
                }
            }
        }
        cacheTrails(realm, todoNotInCache)

    }
    @Throws(Exception::class)
    override fun constructObject(realm: Realm, item: Any): UserSyncItem? {
        if(item is Int) {
            val t = realm.where(Trail::class.java).equalTo(Trail::id.name, item).findFirst()
                    ?: throw Exception("Couldn't find related item of type $itemType for id $item")
            val todo = TrailTodo()
            todo.trail = t
            todo.status = UserItemStatus.Synced
            return todo
        }
        // Items that are not Int ids produce no object.
        return null
    }
    override fun cachePreSyncIds(realm: Realm) {
        val todos = realm.where(TrailTodo::class.java).notEqualTo(UserSyncItem::rawStatus.name, UserItemStatus.PendingDelete.text).findAll()
        val ids = todos.map {
            // A to-do with no linked trail maps to 0, and the filter below drops it.
            it.trail?.id ?: 0
        }
        preSyncIdCache.addAll(ids.filter { it != 0 })
    }
    override fun diffSyncItems(realm: Realm) {
        val todos = realm.where(TrailTodo::class.java).notEqualTo(UserSyncItem::rawStatus.name, UserItemStatus.PendingDelete.text).findAll()
        val ids = todos.map {
            it.trail?.id ?: 0
        }.filter { it != 0 }

        // The event fires only when the id sets differ and the post-sync list is longer. For
        // example, a before set of {3,5} and an after list of [3,5,8] posts the event, while
        // {3,5,8} before and [3,5] after does not.
        if(preSyncIdCache.toSet() != ids.toSet() && preSyncIdCache.size < ids.size) {
            Logger.log("Todo diff ${preSyncIdCache.toSet()}, ${ids.toSet()}")
            EventBus.getDefault().post(NewTrailTodosEvent())
        }
    }
}
