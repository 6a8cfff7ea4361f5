/*
 * Builds the toolbar GPS button in code, setting its image, background and description when it is
 * constructed. Its visibility is read from TrackerService.serviceRunning each time it is attached
 * to a window, so it shows the service state at that moment.
 */
package net.daldetra.android.widget

import android.content.Context
import android.view.View
import androidx.appcompat.widget.AppCompatImageButton
import com.trailrunproject.android.R
import net.daldetra.apcore.TrackerService

/**
 * The toolbar's GPS indicator: shown while a track is being recorded.
 */
class GPSTrackingButton(context: Context) : AppCompatImageButton(context) {
    init {
        setImageResource(R.drawable.gps_tracking)
        setBackgroundResource(R.drawable.ap_button_toolbar)
        contentDescription = context.getString(R.string.gps_tracking_desc)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        visibility = if (TrackerService.serviceRunning) View.VISIBLE else View.GONE
    }
}
