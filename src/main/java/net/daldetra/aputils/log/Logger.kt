/*
 * A thin facade over Timber. log and debug both write at debug level, and the formatted error
 * passes its args on as Timber's format arguments.
 */
package net.daldetra.aputils.log

import timber.log.Timber

object Logger {
    fun debug(message: String) = Timber.d(message)

    fun log(message: String) = Timber.d(message)

    fun info(message: String) = Timber.i(message)

    fun warn(message: String) = Timber.w(message)

    fun warn(t: Throwable?, message: String) = Timber.w(t, message)

    fun error(message: String) = Timber.e(message)

    fun error(t: Throwable?, message: String, vararg args: Any?) = Timber.e(t, message, *args)
}
