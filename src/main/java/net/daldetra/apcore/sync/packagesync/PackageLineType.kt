/*
 * Record types a version 2 package line can start with, matched by exact name.
 */
package net.daldetra.apcore.sync.packagesync

enum class PackageLineType {
    Package,
    Area,
    ChildArea,
    Symbol,
    Photo,
    Trail,
    Gem,
    User
}
