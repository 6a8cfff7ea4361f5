/*
 * Lists each supported activity with the text it is shown under. That text covers a display name,
 * a featured heading and its noun, the related site's name and address, and a plural section
 * heading. Constructor arguments follow that property order.
 */
package net.daldetra.aputils

enum class Sport(
    val displayName: String,
    val featuredDisplayName: String,
    val featuredName: String,
    val siteName: String,
    val siteUrl: String,
    val sectionName: String
) {
    Bike("Mountain Bike", "Featured Ride", "Ride", "MTB Project", "http://www.fenvelio.com", "Trails"),
    Hike("Hiking", "Featured Hike", "Hike", "Hiking Project", "http://www.hikingproject.com", "Hikes"),
    Run("Trail Run", "Featured Run", "Run", "Trail Run Project", "http://www.trailrunproject.com", "Runs"),
    Ski("Backcountry Ski", "Featured Tour", "Tour", "Powder Project", "http://www.powderproject.com", "Tours"),
    Climb("Climbing", "Classic Climb", "Climb", "Mountain Project", "https://www.mountainproject.com", "Routes")
}
