/*
 * Declares a single call returning a string that may be null.
 */
package net.daldetra.aputils.api

interface IDFAProvider {
    fun idfa(): String?
}
