/*
 * Parses sync lines into JSONObjects, decoding flagged ones first, and queries Photo rows by a
 * list of ids.
 */
package net.daldetra.apcore.sync.packagesync

import io.realm.Realm
import io.realm.RealmResults
import net.daldetra.apcore.models.Photo
import net.daldetra.aputils.utils.decodeString
import org.json.JSONObject

object PackageSyncV2Helpers {
    fun parseObjectLine(line: String, encoded: Boolean): JSONObject {
        lateinit var json: String
        if (encoded) {
            // The text from the marker onward goes to decodeString; if the marker is absent,
            // indexOf gives -1 and substring throws.
            json = line.substring(line.indexOf("XOR-"))
            json = decodeString(json)
        } else {
            json = line.substring(line.indexOf("{"))
        }
        return JSONObject(json)
    }

    fun getPhotos(realm: Realm, ids: Array<Int>): RealmResults<Photo>? {
        if (ids.isNotEmpty()) {
            // Ids [3, 7] query id == 3 OR id == 7; an empty array returns null rather than an
            // empty result.
            var logic = realm.where(Photo::class.java).equalTo("id", ids[0])
            for (i in 1 until ids.size) {
                logic = logic.or().equalTo("id", ids[i])
            }
            return logic.findAll()
        }
        return null
    }

}
