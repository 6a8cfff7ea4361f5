package net.daldetra.apcore.sync.usersync

import timber.log.Timber
import io.realm.Realm
import io.realm.RealmObject

import java.util.concurrent.CountDownLatch

import net.daldetra.apcore.AppSession
import net.daldetra.apcore.AppSettings
import net.daldetra.apcore.getDataRealm
import net.daldetra.apcore.models.GemCheckin
import net.daldetra.apcore.models.GemRating
import net.daldetra.apcore.models.GemTodo
import net.daldetra.apcore.models.PackageLookup
import net.daldetra.apcore.models.PhotoRating
import net.daldetra.apcore.models.TrailCheckin
import net.daldetra.apcore.models.TrailConditionReport
import net.daldetra.apcore.models.TrailRating
import net.daldetra.apcore.models.TrailTodo
import net.daldetra.apcore.models.Track
import net.daldetra.apcore.models.UserSyncItem
import net.daldetra.apcore.models.UserItemStatus
import net.daldetra.apcore.models.packageRef
import net.daldetra.aputils.api.ApiMethod
import net.daldetra.aputils.api.getGems
import net.daldetra.aputils.api.getTrails
import net.daldetra.aputils.sync.SyncResult
import net.daldetra.aputils.sync.SyncTask
import net.daldetra.aputils.sync.SyncTaskListener

import org.json.JSONArray
import org.json.JSONException

abstract class UserItemSyncTask(
	val itemType: UserItem,
	doneSignal: CountDownLatch,
	listener: SyncTaskListener
) : SyncTask(doneSignal, listener) {
	val preSyncIdCache: MutableList<Int> = mutableListOf()

	fun getItems(realm: Realm, status: String): Collection<UserSyncItem> {
		// This when must cover every UserItem, so a new item type needs a branch here and in
		// removeItems.
		return when (itemType) {
			UserItem.TrailTodo -> realm.where(TrailTodo::class.java).equalTo("rawStatus", status).findAll()
			UserItem.GemTodo -> realm.where(GemTodo::class.java).equalTo("rawStatus", status).findAll()
			UserItem.TrailCheckIn -> realm.where(TrailCheckin::class.java).equalTo("rawStatus", status).findAll()
			UserItem.GemCheckin -> realm.where(GemCheckin::class.java).equalTo("rawStatus", status).findAll()
			UserItem.GPSTrack -> realm.where(Track::class.java).equalTo("rawStatus", status).findAll()
			UserItem.TrailConditionReport -> realm.where(TrailConditionReport::class.java).equalTo("rawStatus", status).findAll()
			UserItem.TrailRating -> realm.where(TrailRating::class.java).equalTo("rawStatus", status).findAll()
			UserItem.GemRating -> realm.where(GemRating::class.java).equalTo("rawStatus", status).findAll()
			UserItem.PhotoRating -> realm.where(PhotoRating::class.java).equalTo("rawStatus", status).findAll()
		}
	}

	@Throws(JSONException::class)
	fun getParams(realm: Realm): Map<String, String> {
		val newItems = JSONArray()
		val delItems = JSONArray()

		// Items pending deletion
		getItems(realm, UserItemStatus.PendingDelete.text).forEach {
			delItems.put(it.toSyncJson())
		}

		// New items for upload
		if (itemType != UserItem.GPSTrack) {
			getItems(realm, UserItemStatus.New.text).forEach{
				newItems.put(it.toSyncJson())
			}
		}

		val postParams = mutableMapOf<String,String>()
		itemType.typeName?.let {
			postParams["type"] = it
		}
		// "new" is left out when empty, but "deleted" is always sent, as "[]" when there is
		// nothing to delete.
		if (newItems.length() > 0) {
			postParams["new"] = newItems.toString()
		}
		postParams["deleted"] = delItems.toString()

		return postParams
	}

	fun removeItems(realm: Realm) {
		// Everything except errored items is removed
		val res = when (itemType) {
			UserItem.TrailTodo -> realm.where(TrailTodo::class.java).notEqualTo("rawStatus", UserItemStatus.SyncError.text).findAll()
			UserItem.GemTodo -> realm.where(GemTodo::class.java).notEqualTo("rawStatus", UserItemStatus.SyncError.text).findAll()
			UserItem.TrailCheckIn -> realm.where(TrailCheckin::class.java).notEqualTo("rawStatus", UserItemStatus.SyncError.text).findAll()
			UserItem.GemCheckin -> realm.where(GemCheckin::class.java).notEqualTo("rawStatus", UserItemStatus.SyncError.text).findAll()
			UserItem.GPSTrack -> realm.where(Track::class.java).notEqualTo("rawStatus", UserItemStatus.SyncError.text).notEqualTo("rawStatus", UserItemStatus.New.text).findAll()
			UserItem.TrailConditionReport -> realm.where(TrailConditionReport::class.java).notEqualTo("rawStatus", UserItemStatus.SyncError.text).findAll()
			UserItem.TrailRating -> realm.where(TrailRating::class.java).notEqualTo("rawStatus", UserItemStatus.SyncError.text).findAll()
			UserItem.GemRating -> realm.where(GemRating::class.java).notEqualTo("rawStatus", UserItemStatus.SyncError.text).findAll()
			UserItem.PhotoRating -> realm.where(PhotoRating::class.java).notEqualTo("rawStatus", UserItemStatus.SyncError.text).findAll()
		}
		// Walks from the last index down, so the positions still to visit stay the same if the
		// results drop removed entries.
		for (i in res.size - 1 downTo 0){
			val item = res[i]
			if (item is RealmObject) {
				item.deleteFromRealm()
			}
		}
	}

	fun resetErroredItems(realm: Realm) {
		val items = getItems(realm, UserItemStatus.SyncError.text)

		if (items.isNotEmpty()) {
			realm.beginTransaction()
			items.forEach {
				it.updateStatus(UserItemStatus.New)
			}
			realm.commitTransaction()
		}
	}

	// Override this method to do additional processing on the sync data that was received
	// in the response before the new data is inserted into realm.
	@Throws(JSONException::class)
	open fun getAdditionalPreSyncData(realm: Realm, response: JSONArray) {

	}

	// Override this method to do additional processing after the synced items are stored.
	@Throws(InterruptedException::class)
	open fun getAdditionalPostSyncData(realm: Realm) {

	}

	// Override this method to cache sync item ids that were already in realm pre-sync
	open fun cachePreSyncIds(realm: Realm) {

	}

	// Override this method to compare sync item ids with the ids that we cached prior to sync
	// and do some processing.
	@Throws(InterruptedException::class)
	open fun diffSyncItems(realm: Realm) {

	}

	// Override this method to do item uploads
	open fun doItemUploads(realm: Realm) {

	}

	override fun call(): SyncResult {
		val realm = AppSession.Session.getDataRealm()

		val res = SyncResult(this)
		var numAdded = 0
		try {
			progress = 0f

			// Errored items are turned back to New first, so getParams re-sends them and
			// removeItems, which keeps only SyncError rows, can drop them after the response.
			resetErroredItems(realm)
			cachePreSyncIds(realm)

			val params = getParams(realm)

			val client = AppSession.Session.apiClient!!
			// A missing user fails the whole task through the outer catch; the request is never
			// made.
			val user = AppSettings.loggedInUser ?: throw Exception("User not logged in")
			val response = client.request(itemType.path, ApiMethod.Post, params, user).body()

			val body = response?.string()
			progress = 0.5f

			try {
				// Process response
				// Construct the items and store in realm
				var itemsToMark: JSONArray? = null
				// Condition reports parse no response, so removeItems still drops every
				// non-errored report and nothing is added back.
				if (itemType != UserItem.TrailConditionReport) { // No response with sync items required
					itemsToMark = JSONArray(body)

					// Get any data that we need to know pre sync before wiping the db
					getAdditionalPreSyncData(realm, itemsToMark)
				}

				realm.beginTransaction()

				// remove all old items
				removeItems(realm)

				if (itemsToMark != null) {
					for (index in 0 until itemsToMark.length()) {
						val o = itemsToMark[index]
						val item = constructObject(realm, o)
						// Only objects that are RealmObjects are stored and counted; the base
						// constructObject returns null, so without an override nothing is added.
						if (item is RealmObject) {
							realm.copyToRealm(item)
							numAdded++
						}
					}
				}

				realm.commitTransaction()

				// Do diff on new sync with ids that were already present pre-sync
				diffSyncItems(realm)

				// Do uploads
				try {
					doItemUploads(realm)
				} finally {
					getAdditionalPostSyncData(realm)
				}
			} catch (ex: Exception) {
				// The API client turns the failure into the reported error, using the response body
				throw client.parseError(body, ex)
			}

			// Progress reaches 1 only on success; on error it stays at 0 or 0.5.
			progress = 1f

		} catch (ex: Exception) {
			res.error = ex
			error = ex

			if (realm.isInTransaction) {
				realm.cancelTransaction()
			}
		} finally {
			// These run on success and failure alike, so a thread waiting on doneSignal is always
			// released and the listener always hears the outcome.
			realm.close()
			listener.taskCompleted(this, res.error)
			doneSignal.countDown()
		}

		Timber.d("Completed sync op for item $itemType, numAdded = $numAdded, error=${res.error}")
		return res
	}


	@Throws(JSONException::class)
	open fun constructObject(realm: Realm, item: Any): UserSyncItem? {
		// This is overridden in subclasses
		return null
	}

	//
	// Helpers for getting trail and gem data for items
	//

	fun cacheTrails(realm: Realm, ids: List<Int>) {
		// An empty list skips the network call.
		if (ids.isNotEmpty()) {
			// Needs network
			val client = AppSession.Session.apiClient
			try {
				// Construct the items and store in realm
				val items = client!!.getTrails(ids)
				realm.beginTransaction()
				items.forEach {
					// Each fetched trail gets the current package ref before it is stored.
					it.packages.add(PackageLookup.current().packageRef)
					realm.copyToRealmOrUpdate(it)
				}
				realm.commitTransaction()
			} catch (ex: Exception) {
				// Failed cache operation
				Timber.e(ex, "Error getting trails for ids $ids")

				if (realm.isInTransaction) {
					realm.cancelTransaction()
				}
			}
		}
	}

	fun cacheGems(realm: Realm, ids: List<Int>) {
		if (ids.isNotEmpty()) {
			// Needs network
			val client = AppSession.Session.apiClient
			try {
				// Construct the items and store in realm
				val items = client!!.getGems(ids)
				realm.beginTransaction()
				items.forEach {
					it.packages.add(PackageLookup.current().packageRef)
					realm.copyToRealmOrUpdate(it)
				}
				realm.commitTransaction()
			} catch (ex: Exception) {
				// Failed cache operation
				Timber.e(ex, "Error getting gems for ids $ids")

				if (realm.isInTransaction) {
					realm.cancelTransaction()
				}
			}
		}
	}
}
