/*
 * Declares an empty class with no fields or members, usable only as a marker type.
 */
package net.daldetra.apcore.sync.packagesync

class PackageSyncCompleteEvent
