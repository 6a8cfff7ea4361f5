/*
 * Records whether location access is granted, as an analytics value.
 */
package net.daldetra.aputils.analytics

enum class LocationAuthorization {
    Authorized,
    NotAuthorized
}
