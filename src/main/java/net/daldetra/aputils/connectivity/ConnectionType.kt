/*
 * Classifies the current network link as wifi, mobile or none.
 */
package net.daldetra.aputils.connectivity

enum class ConnectionType {
    Wifi, Mobile, NotConnected
}
