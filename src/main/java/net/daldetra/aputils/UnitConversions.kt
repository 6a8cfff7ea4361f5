/*
 * Converts lengths and temperatures with fixed factors, e.g. 100 °F gives (100 − 32) × 5 / 9 ≈
 * 37.8 °C.
 */
package net.daldetra.aputils

object UnitConversions {
    fun metersToFeet(meters: Double) = meters * 3.28084
    fun kmToMiles(km: Double) = km * 0.621371
    fun fahrenheitToCelsius(f: Double) = (f - 32) * 5 / 9
    fun inchesToCentimeters(inches: Double) = inches * 2.54
}
