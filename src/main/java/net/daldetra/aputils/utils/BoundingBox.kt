/*
 * A contract of four read-only integers that implementers supply.
 */
package net.daldetra.aputils.utils

interface BoundingBox {
    val l: Int
    val t: Int
    val r: Int
    val b: Int
}
