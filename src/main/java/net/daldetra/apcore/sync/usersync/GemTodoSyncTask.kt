package net.daldetra.apcore.sync.usersync

import io.realm.Realm
import net.daldetra.apcore.models.Gem
import net.daldetra.apcore.models.GemTodo
import net.daldetra.apcore.models.UserItemStatus
import net.daldetra.apcore.models.UserSyncItem
import net.daldetra.aputils.sync.SyncTaskListener
import org.json.JSONArray
import java.util.concurrent.CountDownLatch

internal class GemTodoSyncTask(
        doneSignal: CountDownLatch,
        listener: SyncTaskListener) : UserItemSyncTask(UserItem.GemTodo, doneSignal, listener) {

    override fun getAdditionalPreSyncData(realm: Realm, response: JSONArray) {
        val missingIds = mutableListOf<Int>()
        for (i in 0 until response.length()) {
            val item = response.get(i)
            // Entries that aren't integers are skipped here, and constructObject returns null for
            // them.
            if (item is Int) {
                val gem = realm.where(Gem::class.java).equalTo("id", item).findFirst()
                if (gem == null) {
                    missingIds.add(item)
                }
            }
        }
        cacheGems(realm, missingIds)
    }

    override fun constructObject(realm: Realm, item: Any): UserSyncItem? {
        if (item is Int) {
            val gem = realm.where(Gem::class.java).equalTo("id", item).findFirst()
            if (gem == null) {
                throw Exception("Couldn't find related item of type $itemType for id $item")
            }
            val todo = GemTodo()
            todo.gem = gem
            todo.status = UserItemStatus.Synced
            return todo
        }
        return null
    }
}
