/*
 * Lists trail difficulty grades and gives each a display label. trailDifficulty reads the trail's
 * stored text by exact enum name, such as "blueBlack". Any other text, such as "BlueBlack", falls
 * back to missing, which is shown as "Unknown".
 */
package net.daldetra.apcore.models

enum class TrailDifficulty {
    green,
    greenBlue,
    blue,
    blueBlack,
    black,
    dblack,
    missing
}

fun TrailDifficulty.description(): String = when (this) {
    TrailDifficulty.green -> "Easy"
    TrailDifficulty.greenBlue -> "Easy/Intermediate"
    TrailDifficulty.blue -> "Intermediate"
    TrailDifficulty.blueBlack -> "Intermediate/Difficult"
    TrailDifficulty.black -> "Difficult"
    TrailDifficulty.dblack -> "Very Difficult"
    TrailDifficulty.missing -> "Unknown"
}

fun trailDifficulty(trail: Trail): TrailDifficulty =
    try { TrailDifficulty.valueOf(trail.difficulty) } catch (ex: IllegalArgumentException) { TrailDifficulty.missing }
