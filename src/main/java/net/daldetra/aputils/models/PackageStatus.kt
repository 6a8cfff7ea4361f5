/*
 * An operation in progress or failed on a package, where rawValue is the stored string.
 */
package net.daldetra.aputils.models

enum class PackageStatus(val rawValue: String) {
    Installing("Installing"),
    Updating("Updating"),
    Removing("Removing"),
    Errored("Errored")
}
