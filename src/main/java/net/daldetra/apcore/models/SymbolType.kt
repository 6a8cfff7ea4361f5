/*
 * Lists the kinds of map symbol by the string a Symbol stores in its type. For each kind it gives
 * a drawable for the normal marker, one for the selected marker, and an English display title. The
 * extension at the end turns a Symbol's raw type string into one of these kinds, so callers can
 * then read icons and titles from the result. The unknown kind is the fallback and yields null for
 * all three properties.
 */
package net.daldetra.apcore.models

import net.daldetra.apcore.R

/**
 * Each value string matches its constant name exactly, and symbolType() compares against value,
 * not against the name, so the stored strings must stay as they are for lookups to keep working.
 */
enum class SymbolType(val value: String) {
    unknown("unknown"),
    parking("parking"),
    viewpoint("viewpoint"),
    waterfall("waterfall"),
    hazard("hazard"),
    info("info"),
    camping("camping"),
    waterSource("waterSource"),
    picnic("picnic"),
    swimming("swimming"),
    hut("hut"),
    peak("peak"),
    shuttle("shuttle"),
    shelter("shelter"),
    hotspring("hotspring"),
    fishing("fishing"),
    campingDriveable("campingDriveable"),
    visitorCenter("visitorCenter"),
    restroom("restroom"),
    poi("poi");

    /**
     * Null only for unknown, so callers have to handle a symbol that has no marker icon.
     */
    val iconId: Int?
        get() {
            return when (this) {
                unknown -> null
                parking -> R.drawable.parking
                viewpoint -> R.drawable.viewpoint
                waterfall -> R.drawable.waterfall
                hazard -> R.drawable.hazard
                info -> R.drawable.info
                camping -> R.drawable.camping
                waterSource -> R.drawable.watersource
                picnic -> R.drawable.picnic
                swimming -> R.drawable.swimming
                hut -> R.drawable.hut
                peak -> R.drawable.peak
                shuttle -> R.drawable.shuttle
                shelter -> R.drawable.shelter
                hotspring -> R.drawable.hotspring
                fishing -> R.drawable.fishing
                campingDriveable -> R.drawable.campingdriveable
                visitorCenter -> R.drawable.visitorcenter
                restroom -> R.drawable.restroom
                poi -> R.drawable.poi
            }
        }
    
    /**
     * Same mapping as iconId but with the selected-state drawables, so a marker can swap images
     * when it is chosen.
     */
    val selectedIconId: Int?
        get() {
            return when (this) {
                unknown -> null
                parking -> R.drawable.parking_selected
                viewpoint -> R.drawable.viewpoint_selected
                waterfall -> R.drawable.waterfall_selected
                hazard -> R.drawable.hazard_selected
                info -> R.drawable.info_selected
                camping -> R.drawable.camping_selected
                waterSource -> R.drawable.watersource_selected
                picnic -> R.drawable.picnic_selected
                swimming -> R.drawable.swimming_selected
                hut -> R.drawable.hut_selected
                peak -> R.drawable.peak_selected
                shuttle -> R.drawable.shuttle_selected
                shelter -> R.drawable.shelter_selected
                hotspring -> R.drawable.hotspring_selected
                fishing -> R.drawable.fishing_selected
                campingDriveable -> R.drawable.campingdriveable_selected
                visitorCenter -> R.drawable.visitorcenter_selected
                restroom -> R.drawable.restroom_selected
                // poi has no separate selected drawable and reuses its normal icon.
                poi -> R.drawable.poi
            }
        }
    
    /**
     * These are fixed English strings, not resources, so unlike GemDifficulty titles they do not
     * change with the locale. The result is null for unknown.
     */
    val title: String?
        get() {
            return when (this) {
                unknown -> null
                parking -> "Parking"
                viewpoint -> "Viewpoint"
                waterfall -> "Waterfall"
                hazard -> "Hazard"
                info -> "Information"
                camping -> "Camping"
                waterSource -> "Water Source"
                picnic -> "Picnic"
                swimming -> "Swimming"
                hut -> "Hut"
                peak -> "Peak"
                shuttle -> "Shuttle"
                shelter -> "Shelter"
                hotspring -> "Hotspring"
                fishing -> "Fishing"
                // campingDriveable shares the title "Camping" with camping, so only their icons
                // tell them apart.
                campingDriveable -> "Camping"
                visitorCenter -> "Visitor Center"
                restroom -> "Restroom"
                poi -> "Point of Interest"
            }
        }

}

/**
 * Compares type against each value exactly, including case. A type with no match, such as
 * "Parking" with a capital P, falls back to unknown rather than failing.
 */
fun Symbol.symbolType(): SymbolType = SymbolType.values().firstOrNull { it.value == type } ?: SymbolType.unknown
