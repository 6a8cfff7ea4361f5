/*
 * Refreshes the locally stored package list in the package Realm as a sync task. call delegates to
 * performCache, which reports the start, runs cachePackages, stores any exception in the result
 * instead of throwing, then reports full progress, releases the shared CountDownLatch and reports
 * completion. cachePackages either fetches packages from the API client or, for the NationalParks
 * app, uses a built-in package, and writes them together with a default package in one Realm
 * transaction, keeping locally held values from rows matched on id.
 */
package net.daldetra.apcore.sync.packagesync

import java.util.concurrent.CountDownLatch

import net.daldetra.apcore.AppSession
import net.daldetra.apcore.getPackageRealm
import net.daldetra.apcore.models.Package
import net.daldetra.apcore.models.PackageLookup
import net.daldetra.apcore.sync.base.BaseSyncTask
import net.daldetra.aputils.App
import net.daldetra.aputils.api.fetchPackages
import net.daldetra.aputils.models.PackageStatusUtils
import net.daldetra.aputils.sync.SyncResult
import net.daldetra.aputils.sync.SyncTaskListener

class PackageCacheTask (doneSignal: CountDownLatch, listener: SyncTaskListener) : BaseSyncTask(doneSignal, listener) {
    init {
        size = 100
    }

    override fun call() : SyncResult  {
        return performCache()
    }

    fun performCache(): SyncResult {
        listener.taskStarted(this)
        val result = SyncResult(this)

        try {
            // store the latest packages.
            cachePackages()
        } catch (ex: Exception) {
            // Any Exception lands here, including a NullPointerException from a missing API
            // client, so progress, the latch and completion still run.
            result.error = ex
        }

        listener.onProgressUpdate(1f, this)

        // The latch is counted down before taskCompleted, so a thread waiting on it may resume
        // before the listener is told.
        doneSignal.countDown()
        error = result.error
        listener.taskCompleted(this, result.error)
        return result
    }

    companion object {
        fun cachePackages() {
            val realm = AppSession.Session.getPackageRealm()
            try {
                if (AppSession.Session.app != App.NationalParks) {
                    val client = AppSession.Session.apiClient
                    // The fetch runs before the transaction begins, so a failed fetch leaves no
                    // write started.
                    val packages = client!!.fetchPackages()

                    realm.beginTransaction()

                    for (pkg in packages) {
                        val existing = realm.where(Package::class.java)
                                .equalTo("id", pkg.getId())
                                .findFirst()
                        // Keep the locally held install date, status and intl value, which would
                        // otherwise be overwritten by the server copy in insertOrUpdate.
                        if (existing != null) {
                            pkg.setInstallDate(existing.getInstallDate())
                            PackageStatusUtils.copyStatus(pkg, PackageStatusUtils.extractStatus(existing))
                            pkg.setIntl(existing.getIntl())
                        }
                        realm.insertOrUpdate(pkg)
                    }
                    // insert derived items too
                    realm.insertOrUpdate(PackageLookup.getDefaultPackage())
                    realm.commitTransaction()
                } else {
                    // store the National Parks package
                    realm.beginTransaction()
                    // Only intl is carried over on this path; install date and status come from
                    // the built-in package.
                    val pkg = PackageLookup.getNationalParksPackage()
                    val existing = realm.where(Package::class.java)
                            .equalTo("id", pkg.getId())
                            .findFirst()

                    if (existing != null) {
                        pkg.setIntl(existing.getIntl())
                    }

                    realm.insertOrUpdate(pkg)
                    realm.insertOrUpdate(PackageLookup.getDefaultPackage())
                    realm.commitTransaction()
                }

            } finally {
                realm.close()
            }
        }
    }
}
