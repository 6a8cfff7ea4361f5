/*
 * Formats a number as a measurement string. The type converts the value into the chosen system,
 * and the number is printed with the default locale's grouping and decimal separator. The type's
 * unit label can follow, upper-cased or spaced according to the options.
 */
package net.daldetra.aputils

import java.text.NumberFormat

class MeasurementFormatter(val type: MeasurementType,
                           val system: MeasurementSystem,
                           val labelType: LabelType,
                           val options: List<MeasurementFormattingOptions>?) {

    fun format(value: Number, showLabel: Boolean = true, minFractionDigits: Int = 0, maxFractionDigits: Int = 0): String {
        val numberFormat = NumberFormat.getNumberInstance()
        numberFormat.minimumFractionDigits = minFractionDigits
        // With the default 0 and 0 the value is rounded to a whole number, e.g. 3.6 prints as 4.
        numberFormat.maximumFractionDigits = maxFractionDigits
        val number = numberFormat.format(type.convert(value.toDouble(), system))
        if (!showLabel) return number
        var label = type.getLabel(system, labelType)
        // A null options list means no options, so the label stays as given and no space is added.
        if (options?.contains(MeasurementFormattingOptions.UpperLabel) == true) label = label.uppercase()
        val space = if (options?.contains(MeasurementFormattingOptions.LabelSpace) == true) " " else ""
        return number + space + label
    }
}
