/*
 * Install progress for the package with the given id.
 */
package net.daldetra.apcore.sync.packagesync

class PackageProgressEvent(val id: Int, val progress: Float)
