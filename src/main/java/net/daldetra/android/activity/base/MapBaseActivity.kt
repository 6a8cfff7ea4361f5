/*
 * Asks for a location permission on behalf of the screens hosted by this activity. A caller passes
 * a callback, which runs at once if the permission is held. Otherwise it is parked until
 * onRequestPermissionsResult arrives with this class's request code.
 */
package net.daldetra.android.activity.base

import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * An activity that asks for location permission on behalf of its screens.
 */
abstract class MapBaseActivity : BaseActivity() {
    /**
     * Only one request can wait at a time. A second request before the answer replaces the first
     * callback, which is then never called.
     */
    private var permissionCallback: ((Boolean) -> Unit)? = null

    /**
     * Calls back at once when the permission is held, else after the user has answered, with whether
     * it is granted.
     */
    fun requestLocationPermissionIfRequired(permission: String, callback: (Boolean) -> Unit) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            callback(true)
        } else {
            permissionCallback = callback
            ActivityCompat.requestPermissions(this, arrayOf(permission), LOCATION_PERMISSION_REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes pass through untouched.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // An empty grantResults, as Android gives when the request is interrupted, counts as
            // denied. Only the first permission's result is read.
            permissionCallback?.invoke(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
            // Cleared so the callback runs once per request.
            permissionCallback = null
        }
    }

    companion object {
        /**
         * Identifies this class's request. Other permission requests from the same activity need a
         * different code, or their results would be taken for the location answer.
         */
        const val LOCATION_PERMISSION_REQUEST_CODE = 4242
    }
}
