package net.daldetra.aputils.packagesync

/**
 * An interface for an expression to determine whether or not to cache packages on the device or not
 */
interface PackageCacheCalculator {
    /**
     * Determines whether or not to cache packages on the device
     * @return true if packages should be cached on the device
     */
    fun shouldCachePackages(): Boolean
}
