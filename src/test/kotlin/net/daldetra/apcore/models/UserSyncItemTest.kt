/*
 * Checks that a Track gives its whole JSON object as sync data while its status is New, and only
 * its id (7) once updateStatus sets Synced, which also stores the status name "Synced" in
 * rawStatus.
 */
package net.daldetra.apcore.models

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UserSyncItemTest {
    @Test
    fun trackUploadsInFullOnlyWhileNew() {
        val track = Track().apply { id = 7; title = "Loop" }
        assertEquals(UserItemStatus.New, track.status)
        assertEquals("Loop", (track.toSyncJson() as JSONObject).getString("title"))

        track.updateStatus(UserItemStatus.Synced)
        assertEquals("Synced", track.rawStatus)
        assertEquals(7, track.toSyncJson())
    }
}
