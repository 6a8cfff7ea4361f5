package net.daldetra.android

import timber.log.Timber

/**
 * Writes the app's log through android.util.Log, tagged with the calling class.
 */
class LogTree : Timber.DebugTree()
