/*
 * Holds a single read-only progress value as an event object.
 */
package net.daldetra.aputils.sync

@Suppress("unused")
class SyncProgressEvent(val progress: Float)
