/*
 * A contract of two read-only integers that implementers supply.
 */
package net.daldetra.aputils.utils

interface Location {
    val x: Int
    val y: Int
}
