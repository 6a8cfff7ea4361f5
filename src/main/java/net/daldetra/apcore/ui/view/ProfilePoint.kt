package net.daldetra.apcore.ui.view

// A point of a trail's vertical profile: distance along the trail in metres and elevation.
class ProfilePoint(val distance: Float, val elevation: Float, val grade: Float, val gradeIndex: Int,
                   val latitude: Double, val longitude: Double)
