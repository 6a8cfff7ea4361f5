/*
 * An IconGenerator from the maps utility library whose only change is the green style set when it
 * is constructed.
 */
package net.daldetra.apcore.map

import android.content.Context
import com.google.maps.android.ui.IconGenerator

/**
 * Round-cornered count badges for groups of trails or areas.
 */
class GroupIconGenerator(context: Context) : IconGenerator(context) {
    init {
        setStyle(STYLE_GREEN)
    }
}
