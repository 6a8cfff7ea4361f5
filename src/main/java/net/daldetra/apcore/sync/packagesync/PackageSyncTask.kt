/*
 * Syncs one package, identified by its id, between the API and the local realms. call() reads the
 * package and its flags and installs, updates or removes it, then records the outcome. Install and
 * update stream the package data to a temporary file through downloadPackage and hand it to an
 * installer picked by installer version. removePackage detaches the package's reference from
 * trails, areas, gems, photos and symbols in the data realm. setStateAndStatus is called when work
 * starts and again in call's finally block, and each call opens its own realm and transaction.
 */
package net.daldetra.apcore.sync.packagesync

import com.fenvelio.android.localsearch.AreaModel
import net.daldetra.aputils.log.Logger
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.analytics.Analytics
import net.daldetra.apcore.getDataRealm
import net.daldetra.apcore.getPackageRealm
import net.daldetra.apcore.models.Area
import net.daldetra.apcore.models.Gem
import net.daldetra.apcore.models.Package
import net.daldetra.apcore.models.PackageRef
import net.daldetra.apcore.models.Photo
import net.daldetra.apcore.models.Symbol
import net.daldetra.apcore.models.Trail
import net.daldetra.apcore.sync.base.BaseSyncTask
import net.daldetra.aputils.api.ApiMethod
import net.daldetra.aputils.api.call
import net.daldetra.aputils.models.PackageState
import net.daldetra.aputils.models.PackageStatus
import net.daldetra.aputils.models.getState
import net.daldetra.aputils.models.getStatus
import net.daldetra.aputils.models.needsInstall
import net.daldetra.aputils.models.needsDelete
import net.daldetra.aputils.models.setState
import net.daldetra.aputils.models.setStatus
import net.daldetra.aputils.packagesync.PackageDownloadException
import net.daldetra.aputils.sync.SyncResult
import net.daldetra.aputils.sync.SyncTaskListener
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch

/**
 * A task that performs a sync operation for a [Package].
 *
 * @param id The id of the package to sync.
 */
class PackageSyncTask(
    val id: Int,
    doneSignal: CountDownLatch,
    listener: SyncTaskListener
) : BaseSyncTask(doneSignal, listener) {
    /**
     * Progress value at the last PackageProgressEvent post, so events go out only after progress
     * has grown by more than 0.01.
     */
    var previousPackageProgress = 0.0f

    /**
     * Exceptions from the sync branches are stored in result.error, not thrown, so the final state
     * write, file deletion, latch countdown and listener call still run.
     */
    override fun call(): SyncResult? {
        val session = AppSession.Session
        val realm = session.getPackageRealm()
        val result = SyncResult(this)
        // Selected with a null status makes setStateAndStatus record the build date as install
        // date; only removal switches to Available, and an error replaces it with the current
        // state.
        var newState = PackageState.Selected
        var newStatus: PackageStatus? = null
        var packageFile: File? = null
        // Starts at the session's installer version but drops to 1 when a fallback file is used;
        // any value other than 1 or 2 installs nothing.
        var installVersion = session.installerVersion
        try {
            val pkg = realm.where(Package::class.java).equalTo("id", id).findFirst()
                ?: throw IllegalArgumentException("Unable to find package with id $id")

            Logger.info(
                "Sync for package " + pkg.getTitle() + " -> state = " + getState(pkg) + " status = " + getStatus(
                    pkg
                ) + " install date=" + pkg.getInstallDate()
            )
            size = pkg.getSize()

            listener.taskStarted(this)
            progress = 0.0f
            if (pkg.needsInstall) {
                // A null state leaves the package state untouched and changes only the status, so
                // the install date is not changed here.
                setStateAndStatus(null, PackageStatus.Installing)
                var downloaded = false
                try {
                    packageFile = downloadPackage()
                    downloaded = true
                } catch (e: Exception) {
                    Logger.error(e, "Error downloading file")
                    // Falls back to a file named by the package id in area storage; the error is
                    // rethrown only if that file does not exist.
                    packageFile = oldDownloadFile()
                    if (!packageFile.exists()) {
                        // No previously downloaded file to fall back on.
                        throw e
                    }

                    // If we already have a package then we can run old installer process, using the old file.
                    installVersion = 1
                }


                if (installVersion == 1) {
                    // The downloaded flag tells installPackage whether the file is fresh or a
                    // fallback; the update path calls it without this flag.
                    installPackage(packageFile.inputStream(), downloaded)
                } else if (installVersion == 2) {
                    installPackageV2(packageFile.inputStream())
                }
            } else if (pkg.getNeedsUpdate()) {
                setStateAndStatus(null, PackageStatus.Updating)
                // Unlike install, update has no fallback file, and removePackage runs only after a
                // download succeeds, so a failed download leaves existing content in place.
                packageFile = downloadPackage()
                removePackage()
                if (installVersion == 1) {
                    installPackage(packageFile.inputStream())
                } else if (installVersion == 2) {
                    installPackageV2(packageFile.inputStream())
                }
            } else if (pkg.needsDelete) {
                // Available makes the final setStateAndStatus call clear the install date.
                newState = PackageState.Available
                setStateAndStatus(null, PackageStatus.Removing)
                removePackage()
            } else {
                Logger.error(
                    "Syncing with package that doesn't need install/update/delete state=" + getState(
                        pkg
                    ) + ",status=" + getStatus(pkg) + ", install date=" + pkg.getInstallDate()
                )
            }
        } catch (e: Exception) {
            result.error = e
        } finally {
            try {
                // If the package is gone by now, no final state or status is written.
                realm.where(Package::class.java).equalTo("id", id).findFirst()
                    ?.let { pkg ->
                        if (result.error != null) {
                            newStatus = PackageStatus.Errored
                        }
                        if (newStatus == PackageStatus.Errored) {
                            // Keeping the current state means only the status changes to Errored;
                            // an update that fails stays in its old state.
                            newState = getState(pkg)
                        } else if (packageFile != null) {
                            // Reported only after an install or update, the runs that download or
                            // reuse a package file; removals and the branch that only logs are not.
                            Analytics.reportPackageInstalled(
                                id,
                                pkg.getTitle()
                            )
                        }
                        // On success the status passed is null and replaces the in-progress status
                        // set when the branch started.
                        setStateAndStatus(newState, newStatus)
                    }
            } catch (e: Exception) {
                result.error = e
            }
            // Also deletes a reused fallback file from area storage, not only a fresh temporary
            // download.
            packageFile?.delete()
        }
        realm.close()
        // Copied to the task before the latch is released, so a waiter on doneSignal sees it.
        error = result.error

        doneSignal.countDown()
        listener.taskCompleted(this, result.error)
        return result
    }

    override fun equals(other: Any?): Boolean {
        // Tasks for the same package id are equal, whatever their latch or listener.
        return other is PackageSyncTask && other.id == id
    }

    override fun hashCode(): Int {
        return id
    }

    /**
     * The id parameter is the phase name; this.id is the package id sent in the event. With a last
     * post at 0.20, progress 0.205 posts nothing, while 0.215 posts and becomes the new baseline.
     */
    override fun updateProgress(id: String?, prog: Float, phaseTotal: Float) {
        super.updateProgress(id, prog, phaseTotal)
        if (progress - previousPackageProgress > 0.01) {
            EventBus.getDefault().post(PackageProgressEvent(this.id, progress))
            previousPackageProgress = progress
        }
    }

    /**
     * Update the state/status of the internal Package representation.
     */
    @Throws(Exception::class)
    fun setStateAndStatus(
        newState: PackageState?,
        newStatus: PackageStatus?
    ) {
        // Throws before starting a transaction if the package is missing; an exception after
        // beginTransaction cancels the transaction in finally, so nothing is saved.
        val session = AppSession.Session
        session.getPackageRealm().use { realm ->
            val pkg = realm.where(Package::class.java).equalTo("id", id).findFirst()
                ?: throw IllegalArgumentException("Unable to find package with id $id")
            try {
                realm.beginTransaction()
                setStatus(pkg, newStatus)
                newState?.let { setState(pkg, it) }

                // A successful install or update records the installed build date as the install
                // date.
                if (newStatus == null && newState == PackageState.Selected) {
                    // For example, a package built on a given date gets that same date as its
                    // install date; any other pair apart from Available leaves the date unchanged.
                    pkg.setInstallDate(pkg.getBuildDate())
                } else if (newState == PackageState.Available) {
                    // Set install date to nil.
                    pkg.setInstallDate(null)
                }
                realm.commitTransaction()
            } finally {
                if (realm.isInTransaction) {
                    realm.cancelTransaction()
                }
            }
        }
    }

    /**
     * The file of a previous download of this package in the area storage directory.
     */
    fun oldDownloadFile(): File {
        // For id 42 this is a file named "42"; whether it exists is checked by the caller.
        @Suppress("SpellCheckingInspection")
        val outputDir = AreaModel.areaStorageDir()
        return File(outputDir, id.toString())
    }

    /**
     * GET the package data from the API and write it to a temporary file.
     */
    @Throws(Exception::class)
    fun downloadPackage(): File {
        val session = AppSession.Session
        session.getPackageRealm().use { realm ->
            val pkg = realm.where(Package::class.java).equalTo("id", id).findFirst()
                ?: throw IllegalArgumentException("Unable to find package with id $id")
            val client = session.apiClient
            // The !! fails with a NullPointerException when the session has no API client, before
            // any file is created.
            val response = client!!.call("getPackageData", ApiMethod.Get, mapOf("id" to id.toString()))
            // The response is closed before throwing, since its body is never read on this path.
            if (!response.isSuccessful) throw PackageDownloadException("Unexpected response ${response.code()}").also { response.close() }

            // Progress is measured against a quarter of the package size.
            var downloadedBytes = 0L
            // With a size of 4,000,000 the total is 1,000,000, so 500,000 downloaded bytes report
            // 0.5; data longer than the estimate pushes progress past 1.0.
            val totalBytes = pkg.getSize() / 4
            var progress = 0.0f


            // The package data is written to a temporary file in chunks rather than held in memory.
            val ctx = session.context ?: throw PackageDownloadException("Context not set")

            // Name starts with the package id.
            val tmpFile =
                File.createTempFile("${pkg.getId()}_tmp", "download", ctx.cacheDir)
            Logger.info("Downloading to $tmpFile")
            try {
                // A null body skips the loop and returns an empty file.
                response.body()?.byteStream()?.let { input ->
                    input.buffered(DEFAULT_BUFFER_SIZE).use { bufferedInput ->
                        FileOutputStream(tmpFile).use { output ->
                            val buffer = ByteArray(1024)
                            var bytesRead: Int
                            while (bufferedInput.read(buffer).also { bytesRead = it } != -1) {
                                downloadedBytes += bytesRead.toLong()
                                output.write(buffer, 0, bytesRead)
                                progress = downloadedBytes.toFloat() / totalBytes
                                // Reported after every 1024-byte chunk; updateProgress itself
                                // limits how often events are posted.
                                updateProgress("PackageDownload", progress, .33f)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // A partly written file is never handed on, so it is deleted here.
                tmpFile.delete()
                throw e
            }
            // Marks the phase complete even when the size estimate was never reached.
            updateProgress("PackageDownload", 1.0f, .33f)
            return tmpFile
        }
    }

    /**
     * Remove all content that originated from the package with the given id.
     */
    @Throws(Exception::class)
    fun removePackage() {
        // A missing PackageRef throws before any transaction, and the install date is then left
        // alone.
        val session = AppSession.Session
        session.getDataRealm().use { realm ->
            val ref = realm.where(PackageRef::class.java).equalTo("id", id).findFirst()
                ?: throw IllegalArgumentException("Unable to find package with id $id")
            Logger.info("Removing " + ref.id)

            // We only need to delete refs from each object in order to remove it from a package.
            realm.beginTransaction()
            try {
                // toList takes a snapshot, so removing refs while iterating does not change the
                // list being walked; every type is changed inside the one transaction begun above.
                realm.where(Trail::class.java).equalTo("packages.id", ref.id).findAll().toList()
                    .forEach { trail -> trail.packages.remove(ref) }
                checkCommit(realm)
                realm.where(Area::class.java).equalTo("packages.id", ref.id).findAll().toList()
                    .forEach { area -> area.packages.remove(ref) }
                checkCommit(realm)
                realm.where(Gem::class.java).equalTo("packages.id", ref.id).findAll().toList()
                    .forEach { gem -> gem.packages.remove(ref) }
                checkCommit(realm)
                realm.where(Photo::class.java).equalTo("packages.id", ref.id).findAll().toList()
                    .forEach { photo -> photo.packages.remove(ref) }
                checkCommit(realm)
                realm.where(Symbol::class.java).equalTo("packages.id", ref.id).findAll().toList()
                    .forEach { symbol -> symbol.packages.remove(ref) }

                realm.commitTransaction()
            } catch (e: Exception) {
                Logger.error(e, "Error removing package")
                // Rethrown after logging, so the install-date step below is skipped and call
                // stores the error.
                throw e
            } finally {
                if (realm.isInTransaction) {
                    realm.cancelTransaction()
                }
            }
        }

        // Lastly we set the install date to nil in the Package record.
        session.getPackageRealm().use { realm ->
            try {
                // Failures here are only logged, so removal still returns normally when the
                // content step succeeded but the date could not be cleared.
                realm.beginTransaction()
                val pkg = realm.where(Package::class.java).equalTo("id", id).findFirst()
                    ?: throw IllegalArgumentException("Unable to find package with id $id")
                // During an update this cleared date is later replaced by the build date when
                // call's final setStateAndStatus records Selected with a null status.
                pkg.setInstallDate(null)
                realm.commitTransaction()
            } catch (e: Exception) {
                Logger.error(e, "Error setting install date to nil")
            } finally {
                if (realm.isInTransaction) {
                    realm.cancelTransaction()
                }
            }
        }
    }
}
