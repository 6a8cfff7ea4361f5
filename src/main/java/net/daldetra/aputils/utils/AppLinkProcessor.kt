/*
 * Single-method interface that takes an app link as a string.
 */
package net.daldetra.aputils.utils

interface AppLinkProcessor {
    fun processLink(link: String)
}
