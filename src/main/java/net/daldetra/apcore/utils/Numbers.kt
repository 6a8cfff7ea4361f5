/*
 * Provides formatters and helpers that show distances, elevations, dates and elapsed times.
 */
package net.daldetra.apcore.utils

import java.text.DateFormat
import net.daldetra.apcore.AppSettings
import net.daldetra.aputils.LabelType
import net.daldetra.aputils.MeasurementFormatter
import net.daldetra.aputils.MeasurementType

object Numbers {
    /**
     * Each read builds a new formatter, so it always uses the current measurement system setting.
     */
    val lengthFormatter get() = MeasurementFormatter(
        MeasurementType.Distance, AppSettings.measurementSystem, LabelType.Short, null)

    val elevationFormatter get() = MeasurementFormatter(
        MeasurementType.Elevation, AppSettings.measurementSystem, LabelType.Short, null)

    val mediumDateFormat: DateFormat get() = DateFormat.getDateInstance(DateFormat.MEDIUM)

    fun dateTimeFormatter() = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)

    /**
     * Converts milliseconds to zero-padded hours, minutes and seconds, and drops any leftover
     * milliseconds. For example, 3,725,000 ms is 3725 s, which is 62 min, giving 01:02:05. Hours
     * do not wrap at 24 and can run past two digits.
     */
    fun formatDuration(elapsedTime: Long): String {
        val seconds = elapsedTime / 1000
        val minutes = seconds / 60

        var hourString = (minutes / 60).toString()
        if (hourString.length == 1) hourString = "0$hourString"
        var minuteString = (minutes % 60).toString()
        if (minuteString.length == 1) minuteString = "0$minuteString"
        var secondsString = (seconds % 60).toString()
        if (secondsString.length == 1) secondsString = "0$secondsString"

        return "$hourString:$minuteString:$secondsString"
    }
}
