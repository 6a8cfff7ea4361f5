/*
 * Classifies the device's active network as Wi-Fi, mobile or not connected. Each call reads the
 * deprecated NetworkInfo again from the system ConnectivityManager.
 */
package net.daldetra.aputils.connectivity

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo

fun getNetworkInfo(context: Context) : NetworkInfo? {
    // This yields null when the service is not a ConnectivityManager or no network is active.
    return (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo
}

@Suppress("DEPRECATION")
fun isConnectedWifi(context: Context): Boolean {
    val info = getNetworkInfo(context)
    return info != null && info.isConnected && info.type == ConnectivityManager.TYPE_WIFI
}

/*
   Checks if the active network is a connected mobile network.
*/
@Suppress("DEPRECATION")
fun isConnectedMobile(context: Context): Boolean {
    val info = getNetworkInfo(context)
    return info != null && info.isConnected && info.type == ConnectivityManager.TYPE_MOBILE
}

/**
 * Wi-Fi is tested before mobile, and any other connected type also maps to NotConnected.
 */
fun getConnectionType(context: Context) : ConnectionType {
    return when {
        isConnectedWifi(context) -> ConnectionType.Wifi
        isConnectedMobile(context) -> ConnectionType.Mobile
        else -> ConnectionType.NotConnected
    }
}
