package net.daldetra.apcore.models

enum class TrailConditionStatus(val value: String) {
    Green("Green"),
    Yellow("Yellow"),
    Red("Red"),
    Unknown("Unknown");

    val title: String
        get() = value
}
