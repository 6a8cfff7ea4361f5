/*
 * Reduces a polyline to fewer points within a distance tolerance. An optional radial pass drops
 * points close to the last kept point. A recursive Douglas-Peucker pass then keeps only points
 * farther than the tolerance from the chord between kept neighbours. All comparisons use squared
 * distances, and the tolerance is squared once in simplify.
 */
package net.daldetra.aputils.geometry

object SimplifyPath {

    // Squared distance from a point to the segment point1-point2.
    fun getSqSegDist(point: Point, point1: Point, point2: Point): Double {
        var x = point1.x
        var y = point1.y
        var dx = point2.x - x
        var dy = point2.y - y

        // A zero-length segment skips projection, so the distance is measured to point1.
        if (dx != 0.0 || dy != 0.0) {
            // ut is the projection parameter along the segment: above 1 clamps to point2, and 0 or
            // less stays at point1. For example, segment (0,0)-(2,0) with point (1,1) gives ut
            // 0.5, nearest point (1,0) and result 1.
            val ut = ((point.x - x) * dx + (point.y - y) * dy) / (dx * dx + dy * dy)
            if (ut > 1) {
                x = point2.x
                y = point2.y
            } else if (ut > 0) {
                x += dx * ut
                y += dy * ut
            }
        }

        dx = point.x - x
        dy = point.y - y

        return dx * dx + dy * dy
    }

    fun getSqDist(pointA: Point, pointB: Point) : Double {
        val dx = pointA.x - pointB.x
        val dy = pointA.y - pointB.y
        return dx * dx + dy * dy
    }

    fun simplify(points: List<Point>, tolerance: Double?, highQuality: Boolean = false) : List<Point> {
        if (points.size <= 2) {
            return points
        }

        // A null tolerance gives a squared tolerance of 1.0.
        val sqTolerance = if (tolerance != null) tolerance * tolerance else 1.0

        // highQuality skips the radial pass and runs Douglas-Peucker over every input point.
        val candidates = if (highQuality) points else simplifyRadialDistance(points, sqTolerance)
        System.out.print("Result count after radial: ${candidates.size}")
        val simplified = simplifyDouglasPeucker(candidates, sqTolerance)
        System.out.print("Result count after dp: ${simplified.size}")
        return simplified
    }

    fun simplifyRadialDistance(points: List<Point>, sqTolerance: Double) : List<Point> {
        // Needs at least two points, which simplify guarantees by returning short lists unchanged.
        var prevPoint = points.first()
        val newPoints = mutableListOf(prevPoint)
        var point: Point = points[1]
        for (index in 1 until points.size) {
            point = points[index]
            if (getSqDist(point, prevPoint) > sqTolerance) {
                newPoints.add(point)
                prevPoint = point
            }
        }

        // Keep the last point of the path if it was not kept already.
        if (prevPoint != point) {
            newPoints.add(point)
        }

        return newPoints
    }

    fun simplifyDouglasPeucker(points : List<Point>, sqTolerance: Double) : List<Point> {
        val last = points.size - 1
        // The endpoints are always kept, and the recursive steps insert interior points between
        // them.
        val simplified = mutableListOf(points.first())
        simplifyDPStep(points, 0, last, sqTolerance, simplified)
        simplified.add(points[last])
        return simplified
    }

    fun simplifyDPStep(
            points: List<Point>,
            first: Int,
            last: Int,
            sqTolerance: Double,
            simplified: MutableList<Point>) {

        // Seeding the maximum with the tolerance means only points strictly farther than it are
        // selected.
        var maxSqDist = sqTolerance
        var index = 0

        for (i in first + 1 .. last - 1) {
            val sqDist = getSqSegDist(points[i], points[first], points[last])

            if (sqDist > maxSqDist) {
                index = i
                maxSqDist = sqDist
            }
        }

        if (maxSqDist > sqTolerance) {
            // Recursing left before adding and right after keeps the output in input order. Spans
            // with no interior point are not visited.
            if (index - first > 1) simplifyDPStep(points, first, index, sqTolerance, simplified)
            simplified.add(points[index])
            if (last - index > 1) simplifyDPStep(points, index, last, sqTolerance, simplified)
        }
    }
}
