/*
 * Checks that PathUtils.findAngle gives zero when the path runs out along a line and comes
 * straight back along the same line.
 */
package net.daldetra.aputils.geometry

import org.junit.Assert.assertEquals
import org.junit.Test

class PathUtilsTest {
    @Test
    fun aPathThatTurnsStraightBackHasAnAngleOfZero() {
        // Rounding puts the cosine of this angle just above one.
        assertEquals(0.0, PathUtils.findAngle(Point(0.1, 0.2), Point(0.0, 0.0), Point(0.02, 0.04)), 1e-6)
    }
}
