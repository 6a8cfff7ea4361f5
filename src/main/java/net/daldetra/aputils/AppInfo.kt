/*
 * Context extensions that read app metadata without ever throwing. One gives the installed version
 * name from the package manager. The other gives an installation id from AppInstallation. Both log
 * any failure through Timber and return null instead.
 */
package net.daldetra.aputils

import android.content.Context
import android.content.pm.PackageManager
import timber.log.Timber

/**
 * Returns null when the lookup throws; the error goes to Timber.e rather than being rethrown.
 */
fun Context.getAppVersion(): String? {
    var versionName: String? = null
    try {
        // Flags 0 requests only basic package info, which is enough to read versionName.
        val pInfo = packageManager.getPackageInfo(packageName, 0)
        versionName = pInfo.versionName
    } catch (e: PackageManager.NameNotFoundException) {
        Timber.e(e, "Unable to find package info from name %s",
                packageName)
    } catch (e: Exception) {
        // Any other failure is swallowed too, so callers must always handle a null version.
        Timber.e(e, "Unknown error finding version")
    }
    return versionName
}

/**
 * Returns an installation ID for this app, or null if it cannot be obtained.
 *
 *
 * The first time this is called, a new installation ID is generated and
 * cached to a file in the application's private storage. Calls thereafter
 * will use the cached file.
 */
fun Context.getDeviceId(): String? {
    // Never throws: the RuntimeException from AppInstallation.getId on I/O failure becomes null
    // here.
    return try {
        AppInstallation.getId(this)
    } catch (e: Exception) {
        Timber.e(e, "Error getting deviceId")
        null
    }
}
