/*
 * Wraps a profile point as a chart entry, with distance on x and elevation on y.
 */
package net.daldetra.apcore.ui.view

import com.github.mikephil.charting.data.Entry

class ProfilePointEntry(val profilePoint: ProfilePoint) : Entry(profilePoint.distance, profilePoint.elevation)
