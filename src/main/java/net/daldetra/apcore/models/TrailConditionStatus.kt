/*
 * Maps a trail condition to its display title, its drawable and its colour. The title is the
 * constructor text. Each of the four cases has its own drawable and colour resource, and color
 * resolves that colour through the given Context.
 */
package net.daldetra.apcore.models

import android.content.Context
import androidx.core.content.ContextCompat
import com.trailrunproject.android.R

enum class TrailConditionStatus(val value: String) {
    Green("Green"),
    Yellow("Yellow"),
    Red("Red"),
    Unknown("Unknown");

    val title: String
        get() = value

    val imageResource: Int
        get() = when (this) {
            Green -> R.drawable.trail_condition_green
            Yellow -> R.drawable.trail_condition_yellow
            Red -> R.drawable.trail_condition_red
            Unknown -> R.drawable.trail_condition_unknown
        }

    fun color(context: Context) = ContextCompat.getColor(context, when (this) {
        Green -> R.color.trail_condition_green
        Yellow -> R.color.trail_condition_yellow
        Red -> R.color.trail_condition_red
        Unknown -> R.color.trail_condition_unknown
    })
}
