/*
 * Checks that AppInstallation.getId writes its id to the INSTALLATION file in filesDir and returns
 * that id again on later calls, and that MapUtils' Mercator conversions undo each other.
 */
package net.daldetra.aputils

import net.daldetra.aputils.utils.MapUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppInstallationTest {
    @Test
    fun installationIdIsWrittenOnceAndKept() {
        val context = RuntimeEnvironment.getApplication()
        val id = AppInstallation.getId(context)
        assertEquals(36, id.length)
        assertEquals(id, File(context.filesDir, "INSTALLATION").readText())
        // A second call must return the stored id rather than a new one.
        assertEquals(id, AppInstallation.getId(context))
    }

    @Test
    fun mercatorProjectionRoundTrips() {
        // The expected value is an Int, so the projection must give a whole number here.
        assertEquals(20037508, MapUtils.lonToMercatorX(180.0))
        assertEquals(-105.27, MapUtils.mercatorXToLon(MapUtils.lonToMercatorX(-105.27)), 1e-4)
        assertEquals(40.015, MapUtils.mercatorYToLat(MapUtils.latToMercatorY(40.015)), 1e-4)
    }
}
