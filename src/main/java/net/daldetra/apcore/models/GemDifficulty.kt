/*
 * Ranks how much effort a gem takes, from roadside to overnight hike, by an integer code. Each
 * level maps to a localized title, and a stored code can be turned back into a level.
 */
package net.daldetra.apcore.models

import android.content.Context
import net.daldetra.apcore.R

enum class GemDifficulty(val value: Int) {
    OnTheRoad(0),
    ShortWalk(1),
    LongWalk(2),
    ShortHike(3),
    HalfDayHike(4),
    AllDayHike(5),
    ExtendedOvernightHike(6);

    /**
     * Needs a Context because the titles come from string resources, so they follow the device
     * locale.
     */
    fun getTitle(context: Context): String {
        return when (this) {
            OnTheRoad -> context.resources.getString(R.string.gem_diff_on_road)
            ShortWalk -> context.resources.getString(R.string.gem_diff_short_walk)
            LongWalk -> context.resources.getString(R.string.gem_diff_long_walk)
            ShortHike -> context.resources.getString(R.string.gem_diff_short_hike)
            HalfDayHike -> context.resources.getString(R.string.gem_diff_half_hike)
            AllDayHike -> context.resources.getString(R.string.gem_diff_full_hike)
            ExtendedOvernightHike -> context.resources.getString(R.string.gem_diff_extended_hike)
        }
    }

    companion object {
        /**
         * Takes an Int, so it sits beside the enum's built-in valueOf(String) without clashing. It
         * scans every level in order, and a code with no match, such as 7 or -1, gives null
         * instead of throwing.
         */
        fun valueOf(value: Int): GemDifficulty? {
            for (diff in values()) {
                if (diff.value == value) {
                    return diff
                }
            }
            return null
        }
    }
}
