/*
 * Enumerates the six app variants and maps each one to a default sport, a store listing URL, a
 * display title, a feedback URL and a hasGems flag. Each property is a getter that switches on the
 * constant with an exhaustive when, so a new constant will not compile until every property covers
 * it. No state is held, and each value is recomputed on every access.
 */
package net.daldetra.aputils

/**
 * For every constant, value is exactly the constant's own name.
 */
enum class App(val value: String) {
    FenveLio("FenveLio"),
    HikingProject("HikingProject"),
    TrailRunProject("TrailRunProject"),
    PowderProject("PowderProject"),
    MountainProject("MountainProject"),
    NationalParks("NationalParks");

    /**
     * HikingProject and NationalParks both map to Sport.Hike, so a sport cannot be mapped back to
     * a single app.
     */
    val defaultSport: Sport
        get() {
            return when (this) {
                FenveLio -> Sport.Bike
                HikingProject -> Sport.Hike
                TrailRunProject -> Sport.Run
                PowderProject -> Sport.Ski
                MountainProject -> Sport.Climb
                NationalParks -> Sport.Hike
            }
        }

    /**
     * Each link is a store details page selected by the app's package id in the id query
     * parameter.
     */
    val googlePlayUrl: String
        get() {
            return when (this) {
                FenveLio -> "https://play.google.com/store/apps/details?id=com.fenvelio.android"
                HikingProject -> "https://play.google.com/store/apps/details?id=com.hikingproject.android"
                TrailRunProject -> "https://play.google.com/store/apps/details?id=com.trailrunproject.android"
                PowderProject -> "https://play.google.com/store/apps/details?id=com.powderproject.android"
                MountainProject -> "https://play.google.com/store/apps/details?id=com.mountainproject.android"
                NationalParks -> "https://play.google.com/store/apps/details?id=com.daldetra.nationalparks"
            }
        }

    /**
     * The title is the user-facing string and can differ from value, as it does for FenveLio.
     */
    val title: String
        get() {
            return when (this) {
                FenveLio -> "MTB Project"
                HikingProject -> "Hiking Project"
                TrailRunProject -> "Trail Run Project"
                PowderProject -> "Powder Project"
                MountainProject -> "Mountain Project"
                NationalParks -> "National Parks"
            }
        }

    /**
     * NationalParks has no contact page of its own and reuses the HikingProject address.
     */
    val feedbackUrl: String
        get() {
            return when (this) {
                FenveLio -> "http://www.fenvelio.com/contact-us?regarding=Mobile+App"
                HikingProject -> "http://www.hikingproject.com/contact-us?regarding=Mobile+App"
                PowderProject -> "http://www.powderproject.com/contact-us?regarding=Mobile+App"
                TrailRunProject -> "http://www.trailrunproject.com/contact-us?regarding=Mobile+App"
                MountainProject -> "https://www.mountainproject.com/contact-us?regarding=Mobile+App"
                NationalParks -> "http://www.hikingproject.com/contact-us?regarding=Mobile+App"
            }
        }

    /**
     * True only for HikingProject, TrailRunProject and NationalParks.
     */
    val hasGems: Boolean
        get() {
            return when (this) {
                FenveLio -> false
                HikingProject -> true
                TrailRunProject -> true
                PowderProject -> false
                MountainProject -> false
                NationalParks -> true
            }
        }
}
