/*
 * Vertical alignment for a featured photo; each constant carries its lowercase string value.
 */
package net.daldetra.apcore.models

enum class FeaturedPhotoAlignment(val value: String) {
    top("top"),
    middle("middle"),
    bottom("bottom")
}
