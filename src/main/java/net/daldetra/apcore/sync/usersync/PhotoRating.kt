/*
 * Sets or clears the user's rating of one photo in the data Realm, in a single transaction. It
 * also updates the sync status stored on the rating.
 */
package net.daldetra.apcore.sync.usersync

import net.daldetra.apcore.AppSession
import net.daldetra.apcore.getDataRealm
import net.daldetra.apcore.models.PhotoRating
import net.daldetra.apcore.models.UserItemStatus

/**
 * A positive value creates or updates the rating as New, truncated to Int (3.7 becomes 3). Zero or
 * less removes it. Errors are returned, not thrown.
 */
fun setPhotoRating(id: Int, stars: Float): Exception? {
    // Opens its own Realm on each call; the finally block closes it.
    val realm = getDataRealm(AppSession.Session)
    try {
        realm.beginTransaction()
        val rating = realm.where(PhotoRating::class.java).equalTo("photoId", id).findFirst()

        // With no stored rating and a value of zero or less, control falls to the last branch,
        // which then changes nothing.
        if (rating == null && stars > 0) {
            val newRating = PhotoRating()
            newRating.photoId = id
            if (stars > 0) {
                newRating.stars = stars.toInt()
            }
            // copyToRealm stores the new object in the open transaction.
            realm.copyToRealm(newRating)
        } else if (stars > 0) {
            // An existing rating is set back to New whatever its status was, including
            // PendingDelete.
            rating?.status = UserItemStatus.New
            rating?.stars = stars.toInt()
        } else {
            if (rating != null) {
                // A New rating is deleted outright. Any other is kept and marked PendingDelete.
                if (rating.status == UserItemStatus.New) {
                    rating.deleteFromRealm()
                } else {
                    rating.status = UserItemStatus.PendingDelete
                }
            }
        }
        realm.commitTransaction()
        return null
    } catch (e: Exception) {
        // The transaction is still open here, and the finally block cancels it before closing the
        // Realm.
        return e
    } finally {
        // Rolls back whenever commit was not reached.
        if (realm.isInTransaction) {
            realm.cancelTransaction()
        }
        realm.close()
    }
}
