/*
 * Immutable track point: an integer position with elevation, d, grade and gradeIndex.
 */
package net.daldetra.apcore.models

import net.daldetra.aputils.utils.Location

data class Point(override val x: Int, override val y: Int, val elevation: Float, val d: Float, val grade: Float, val gradeIndex: Int) : Location
