/*
 * Install selection state of a package, where rawValue is the stored string.
 */
package net.daldetra.aputils.models

enum class PackageState(val rawValue: String) {
    Available("Available"),
    Selected("Selected"),
    PendingDelete("PendingDelete")
}
