/*
 * Decodes a track's stored points into Point objects, reading only x and y and zeroing the other
 * fields.
 */
package net.daldetra.apcore.models

import org.json.JSONArray
import org.json.JSONException

// Points are stored as a JSON array of [x, y] pairs
val Track.points: List<Point>
    @Throws(JSONException::class)
    get() {
        val points = mutableListOf<Point>()
        pointsData?.let {
            val json = JSONArray(String(it, Charsets.UTF_8))
            for (i in 0..(json.length() - 1)) {
                val array = json.getJSONArray(i)
                // Inner arrays with fewer than two entries are skipped and extra entries are
                // ignored; a null pointsData yields an empty list.
                if (array.length() >= 2) {
                    val x = array.getInt(0)
                    val y = array.getInt(1)
                    points.add(Point(x, y, 0f, 0f, 0f, 0))
                }
            }
        }
        return points
    }
