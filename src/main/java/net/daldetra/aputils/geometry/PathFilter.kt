/*
 * Thins point paths by removing consecutive repeats only, e.g. A A B A gives A B A.
 */
package net.daldetra.aputils.geometry

object PathFilter {

    // Drops each point equal to the one before it.
    fun removeDuplicates(points: List<Point>): List<Point> =
            points.filterIndexed { i, p -> i == 0 || p != points[i - 1] }
}
