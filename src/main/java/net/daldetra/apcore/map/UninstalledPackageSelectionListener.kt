/*
 * Callback receiving a package id or null, a prior-report flag and a trail count.
 */
package net.daldetra.apcore.map

interface UninstalledPackageSelectionListener {
    fun uninstalledPackageDetected(packageId: Int?, alreadyPrompted: Boolean, trailCount: Int)
}
