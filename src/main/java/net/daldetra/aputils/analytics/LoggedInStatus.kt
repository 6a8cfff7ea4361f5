/*
 * Records whether the user is logged in, as an analytics value.
 */
package net.daldetra.aputils.analytics

enum class LoggedInStatus {
    LoggedIn,
    LoggedOut
}
