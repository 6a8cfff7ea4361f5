package net.daldetra.apcore.models

data class CoreLocation(val lat: Int, val lng: Int)
