/*
 * Implementers expose one read-only string for analytics and nothing else.
 */
package net.daldetra.aputils.analytics

/**
 * A screen reported to analytics under its name.
 */
interface Screen {
    val screenName: String
}
