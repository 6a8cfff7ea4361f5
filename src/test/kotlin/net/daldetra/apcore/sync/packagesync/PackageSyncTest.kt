/*
 * Tests PackageSyncManager against the local ApiServer. Package rows and their state live in
 * packageRealm, while downloaded trails, gems, photos, areas and symbols live in dataRealm. The
 * main test runs a full cycle: cache the catalogue, install a selected package, refresh the
 * catalogue without losing the install, and then remove the package through PendingDelete. A
 * second test shows that a failed download marks the package Errored and writes no content.
 */
package net.daldetra.apcore.sync.packagesync

import io.realm.Realm
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.AppSettings
import net.daldetra.apcore.dataRealm
import net.daldetra.apcore.models.Area
import net.daldetra.apcore.models.Gem
import net.daldetra.apcore.models.Package
import net.daldetra.apcore.models.Photo
import net.daldetra.apcore.models.Symbol
import net.daldetra.apcore.models.Trail
import net.daldetra.apcore.packageRealm
import net.daldetra.aputils.App
import net.daldetra.aputils.models.PackageState
import net.daldetra.aputils.models.PackageStatus
import net.daldetra.aputils.models.state
import net.daldetra.aputils.models.status
import net.daldetra.stubserver.ApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PackageSyncTest {
    /**
     * Started when the test instance is built, so each test gets its own server, and tearDown
     * stops it.
     */
    private val server = ApiServer().start()

    @Before
    fun setUp() {
        val context = RuntimeEnvironment.getApplication()
        Realm.init(context)
        AppSession.Session.start(context, App.TrailRunProject)
        AppSession.Session.apiClient!!.baseUrl = server.baseUrl
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Returns the errors the callback passed. The list stays empty until the callback has run.
     */
    private fun sync(): List<Exception> {
        val done = CountDownLatch(1)
        var errors: List<Exception> = emptyList()
        PackageSyncManager.syncPackages { _, e -> errors = e.toList(); done.countDown() }
        done.await(30, TimeUnit.SECONDS)
        return errors
    }

    /**
     * Runs block inside one transaction and closes the Realm afterwards.
     */
    private fun write(block: (Realm) -> Unit) = AppSession.Session.packageRealm.use { realm ->
        realm.beginTransaction()
        block(realm)
        realm.commitTransaction()
    }

    /**
     * findFirst()!! requires the package row to exist already, either from a catalogue sync or
     * from write.
     */
    private fun setState(id: Int, state: PackageState) = write { it.where(Package::class.java).equalTo("id", id).findFirst()!!.state = state }

    /**
     * read runs while the Realm is still open, so it should return a plain value.
     */
    private fun <T> pkg(id: Int, read: (Package) -> T) = AppSession.Session.packageRealm.use { read(it.where(Package::class.java).equalTo("id", id).findFirst()!!) }

    /**
     * Sorted so the comparisons do not depend on query order.
     */
    private fun trailIds() = AppSession.Session.dataRealm.use { r -> r.where(Trail::class.java).findAll().map { it.id }.sorted() }

    @Test
    fun catalogueIsCachedThenAnAreaIsDownloadedKeptAndDeleted() {
        assertEquals(emptyList<Exception>(), sync())
        assertEquals("Boulder Foothills", pkg(101) { it.getTitle() })
        assertEquals(true, pkg(202) { it.getIntl() })
        assertEquals(listOf(0, 101, 202), AppSession.Session.packageRealm.use { r -> r.where(Package::class.java).findAll().map { it.getId() }.sorted() })
        // A catalogue sync alone installs nothing: there is no install date and no trails.
        assertNull(pkg(101) { it.getInstallDate() })
        assertEquals(emptyList<Int>(), trailIds())

        setState(101, PackageState.Selected)
        assertEquals(emptyList<Exception>(), sync())
        // The install date is stored in milliseconds: 1617000000 seconds × 1000.
        assertEquals(Date(1617000000 * 1000L), pkg(101) { it.getInstallDate() })
        // A successful install leaves no status; the failure test shows Errored instead.
        assertNull(pkg(101) { it.status })
        assertEquals(listOf(7001, 7002, 7003, 7004), trailIds())
        AppSession.Session.dataRealm.use { r ->
            val mesa = r.where(Trail::class.java).equalTo("id", 7001).findFirst()!!
            assertEquals(listOf(101), mesa.packages.map { it.id })
            assertEquals(listOf(Date(1600000000 * 1000L), true, false), listOf(mesa.comments.first()!!.date, mesa.isTrail, mesa.isRide))
            assertEquals(2, r.where(Gem::class.java).equalTo("packages.id", 101).count())
            assertEquals(2, r.where(Photo::class.java).equalTo("packages.id", 101).count())
            assertEquals(listOf(5001, 5002), r.where(Area::class.java).equalTo("id", 1001).findFirst()!!.topPhotos.map { it.id })
            assertEquals(listOf("s101", "s102"), r.where(Symbol::class.java).findAll().map { it.id }.sorted())
        }

        // A new catalogue keeps what is installed here.
        AppSettings.lastPackageCacheDate = Date(0)
        assertEquals(emptyList<Exception>(), sync())
        assertEquals(PackageState.Selected, pkg(101) { it.state })
        assertNotNull(pkg(101) { it.getInstallDate() })

        setState(101, PackageState.PendingDelete)
        assertEquals(emptyList<Exception>(), sync())
        assertEquals(PackageState.Available, pkg(101) { it.state })
        assertNull(pkg(101) { it.getInstallDate() })
        // Orphans are removed by a task queued after the sync's callback.
        for (i in 1..400) if (trailIds().isNotEmpty()) Thread.sleep(25)
        assertEquals(emptyList<Int>(), trailIds())
        AppSession.Session.dataRealm.use { r -> assertEquals(0L, r.where(Symbol::class.java).count()) }
    }

    @Test
    fun aFailedDownloadLeavesTheAreaErrored() {
        // Caches the catalogue before package 999 is written next to it.
        sync()
        write { it.insertOrUpdate(Package().apply { setId(999); setTitle("Gone"); setInstallable(true) }) }
        setState(999, PackageState.Selected)
        val errors = sync()
        assertEquals(1, errors.size)
        assertEquals(PackageStatus.Errored, pkg(999) { it.status })
        assertNull(pkg(999) { it.getInstallDate() })
        assertEquals(emptyList<Int>(), trailIds())
    }
}
