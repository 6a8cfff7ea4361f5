/*
 * Supplies the popup shown over the elevation-profile scrubber marker on a Google map. Callers set
 * scrubberPoint and scrubberMarker, and the map then asks getInfoContents for the contents of the
 * window. That method answers only for that marker while a point is set, filling a layout that is
 * inflated once and then reused. Distance, elevation and grade are formatted in the measurement
 * system that was current when the adapter was built.
 */
package net.daldetra.android.map

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.trailrunproject.android.R

import net.daldetra.apcore.AppSettings
import net.daldetra.apcore.ui.view.ProfilePoint
import net.daldetra.aputils.LabelType
import net.daldetra.aputils.MeasurementFormatter
import net.daldetra.aputils.MeasurementSystem
import net.daldetra.aputils.MeasurementType

class ScrubberInfoWindowAdapter(val inflater: LayoutInflater) : GoogleMap.InfoWindowAdapter {

    var popup: View? = null
    /**
     * While this is null, or for any other marker, getInfoContents returns null.
     */
    var scrubberPoint: ProfilePoint? = null
    var scrubberMarker: Marker? = null

    val elevationFormatter: MeasurementFormatter
    val lengthFormatter: MeasurementFormatter

    /**
     * AppSettings.measurementSystem is read only here, so a later change to that setting does not
     * reach this adapter.
     */
    init {
        val elevationSystem: MeasurementSystem = AppSettings.measurementSystem
        elevationFormatter = MeasurementFormatter(MeasurementType.Elevation, elevationSystem, LabelType.Short, emptyList())
        val lengthSystem: MeasurementSystem = AppSettings.measurementSystem
        lengthFormatter = MeasurementFormatter(MeasurementType.Distance, lengthSystem, LabelType.Short, emptyList())
    }

    override fun getInfoContents(marker: Marker?): View? {
        return if (scrubberPoint != null && marker == scrubberMarker) {
            // Inflated on the first matching call and reused after that, so only the text changes
            // between calls.
            if (popup == null) {
                popup = inflater.inflate(R.layout.scrubber_contents, null)
            }
            val titleTextView: TextView = popup!!.findViewById(R.id.title_textView)
            val elevationTextView: TextView = popup!!.findViewById(R.id.elevation_textView)
            val gradeTextView: TextView = popup!!.findViewById(R.id.grade_textView)
            titleTextView.text =
                    lengthFormatter.format(scrubberPoint!!.distance, showLabel = true, minFractionDigits = 0, maxFractionDigits = 2)
            elevationTextView.text =
                    elevationFormatter.format(scrubberPoint!!.elevation, showLabel = true, minFractionDigits = 0, maxFractionDigits = 0)
            // The grade is appended without formatting, so a grade of 4.5 shows as "4.5% grade".
            gradeTextView.text = scrubberPoint!!.grade.toString() + "% grade"
            popup
        } else {
            null
        }
    }

    /**
     * Returning null makes the map keep its default window frame and call getInfoContents for the
     * inside.
     */
    override fun getInfoWindow(marker: Marker?): View? {
        return null
    }
}
