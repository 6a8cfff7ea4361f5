/*
 * Names each screen for analytics. Each constant passes the screenName that the Screen interface
 * requires, which is usually its own name split into words, as AboutApp gives "About App". Tab
 * entries drop the word Tab, so AccountTab reports "Account".
 */
package net.daldetra.android

import net.daldetra.aputils.analytics.Screen

enum class APScreen(override val screenName: String) : Screen {
    Explore("Explore"),
    About("About"),
    AboutApp("About App"),
    HelpfulTips("Helpful Tips"),
    Settings("Settings"),
    AccountTab("Account"),
    Areas("Areas"),
    GemCheckin("Gem Checkin"),
    LoginEmail("Login Email"),
    OnboardingLocation("Onboarding Location"),
    PhotoGallery("Photo Gallery"),
    PrivacyPolicy("Privacy Policy"),
    Profile("Profile"),
    RateApp("Rate App"),
    Rating("Rating"),
    RecordTab("Record"),
    SignIn("Sign In"),
    TrailCheckin("Trail Checkin"),
    TrailDetail("Trail Detail"),
    GemDetail("Gem Detail"),
    TrailsNear("Trails Near"),
    TrailConditions("Trail Conditions")
}
