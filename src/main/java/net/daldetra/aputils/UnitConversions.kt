package net.daldetra.aputils

fun metersToFeet(meters: Double): Double = meters * 3.28084

fun kmToMiles(km: Double): Double = km * 0.621371

fun milesToKm(miles: Double): Double = miles / 0.621371

fun fahrenheitToCelsius(f: Double): Double = (f - 32.0) * 5.0 / 9.0

fun inchesToCentimeters(inches: Double): Double = inches * 2.54
