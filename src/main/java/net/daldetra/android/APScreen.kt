package net.daldetra.android

import net.daldetra.aputils.analytics.Screen

enum class APScreen(override val screenName: String) : Screen {
    Explore("Explore"),
    About("About"),
    AccountTab("Account"),
    Areas("Areas"),
    GemCheckin("Gem Checkin"),
    LoginEmail("Login Email"),
    OnboardingLocation("Onboarding Location"),
    PhotoGallery("Photo Gallery"),
    PrivacyPolicy("Privacy Policy"),
    RateApp("Rate App"),
    Rating("Rating"),
    RecordTab("Record"),
    SignIn("Sign In"),
    TrailCheckin("Trail Checkin"),
    TrailsNear("Trails Near"),
    TrailConditions("Trail Conditions")
}
