/*
 * Converts stored values into the chosen measurement system and supplies the matching unit label.
 * convert expects fixed input units: meters for distance and elevation, Fahrenheit for temperature
 * and inches for precipitation, while days pass through unchanged. getLabel names the units that
 * convert produces, so callers should give both calls the same MeasurementSystem.
 */
package net.daldetra.aputils

import net.daldetra.aputils.UnitConversions.fahrenheitToCelsius
import net.daldetra.aputils.UnitConversions.inchesToCentimeters
import net.daldetra.aputils.UnitConversions.kmToMiles
import net.daldetra.aputils.UnitConversions.metersToFeet

enum class MeasurementType {
    Distance,
    Elevation,
    Temperature,
    Precipitation,
    Days;

    /**
     * The direction differs by type: distance and elevation change only for Imperial, while
     * temperature and precipitation change only for Metric.
     */
    fun convert(value: Double, system: MeasurementSystem) =
    when (this) {
        Distance -> when (system) {
            // Meters become kilometers first, so 1609 becomes 1.609 km, and that value is passed
            // to kmToMiles.
            MeasurementSystem.Imperial -> kmToMiles(value / 1000)
            MeasurementSystem.Metric -> value / 1000
        }

        Elevation -> when (system) {
            MeasurementSystem.Imperial -> metersToFeet(value)
            MeasurementSystem.Metric -> value
        }
        Temperature -> when (system) {
            MeasurementSystem.Imperial -> value
            MeasurementSystem.Metric -> fahrenheitToCelsius(value)
        }
        Precipitation -> when(system){
            MeasurementSystem.Imperial -> value
            MeasurementSystem.Metric -> inchesToCentimeters(value)
        }
        // Days ignores the system and returns its input unchanged.
        Days -> value
    }

    /**
     * The result is chosen by type, then by system, then by label length.
     */
    fun getLabel(measurementSystem: MeasurementSystem, labelType: LabelType) =
    when (this) {
        Distance -> when (measurementSystem) {
            MeasurementSystem.Imperial -> when (labelType) {
                LabelType.Long -> "miles"
                LabelType.Short -> "mi"
            }
            MeasurementSystem.Metric -> when (labelType) {
                LabelType.Long -> "kilometers"
                LabelType.Short -> "km"
            }
        }

        Elevation -> when (measurementSystem) {
            MeasurementSystem.Imperial -> when (labelType) {
                LabelType.Long -> "feet"
                // The short Imperial elevation label is a single apostrophe, meant to follow a
                // number directly, as in 120'.
                LabelType.Short -> "'"
            }
            MeasurementSystem.Metric -> when (labelType) {
                LabelType.Long -> "meters"
                LabelType.Short -> "m"
            }
        }

        Temperature -> when (measurementSystem) {
            MeasurementSystem.Imperial -> when (labelType) {
                LabelType.Long -> "farenheight"
                LabelType.Short -> "f"
            }
            MeasurementSystem.Metric -> when (labelType) {
                LabelType.Long -> "celcius"
                LabelType.Short -> "C"
            }
        }

        Precipitation -> when(measurementSystem){
            MeasurementSystem.Imperial -> when (labelType) {
                LabelType.Long -> "inches"
                LabelType.Short -> "in"
            }
            MeasurementSystem.Metric -> when (labelType) {
                LabelType.Long -> "centimeters"
                LabelType.Short -> "cm"
            }
        }

        // Days has one label whatever the system or label type.
        Days -> "days"
    }

}
