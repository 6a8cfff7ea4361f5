/*
 * Binds one trail to a row of the selected-trail list, showing its title, a line with its length,
 * ascent and descent, a difficulty icon and a featured badge. The constructor looks up the child
 * views once and hands the scrub listener to the elevation profile view. bindItem first lets the
 * base photo holder bind the trail with the given realm, then fills the text and icons. The photo
 * and the elevation profile appear only for an expanded row.
 */
package net.daldetra.android.controller.traillist

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.trailrunproject.android.R

import io.realm.Realm

import net.daldetra.android.widget.TrailGemPhotoViewHolder
import net.daldetra.apcore.models.AreaQueries
import net.daldetra.apcore.models.Trail
import net.daldetra.apcore.models.trailDifficulty
import net.daldetra.apcore.ui.view.ProfileScrubListener
import net.daldetra.apcore.ui.view.ProfileView
import net.daldetra.aputils.MeasurementFormatter

/**
 * The two formatters are shared by the caller, not created per row, so every row formats numbers
 * the same way.
 */
open class SelectedTrailItemViewHolder(view: View,
                                  private val lengthFormatter: MeasurementFormatter,
                                  private val elevationFormatter: MeasurementFormatter,
                                  scrubListener: ProfileScrubListener): TrailGemPhotoViewHolder(view) {

    private var trailId: Int = 0

    private val titleTextView: TextView = view.findViewById(R.id.titleTextView)
    private val featuredTextView: TextView = view.findViewById(R.id.featuredTextView)
    private val lengthTextView: TextView = view.findViewById(R.id.lengthTextView)
    private val difficultyImageView: ImageView = view.findViewById(R.id.difficultyImageView)
    private val photoImageView: ImageView = view.findViewById(R.id.photoView)
    /**
     * Public so the owning adapter can push location updates straight into the profile.
     */
    val profileView: ProfileView = view.findViewById(R.id.profileView)

    init {
        profileView.scrubListener = scrubListener
    }

    open fun bindItem(item: Trail, expanded: Boolean, realm: Realm){
        bindTrail(item, realm)

        trailId = item.id

        titleTextView.text = item.title

        // Length keeps at most one decimal, e.g. 3.25 units shows as 3.2 or 3.3 depending on the
        // formatter's rounding, while whole values drop the fraction.
        val trailLength = lengthFormatter.format(item.length, minFractionDigits = 0, maxFractionDigits = 1)
        val ascent = elevationFormatter.format(item.ascent, showLabel = true, minFractionDigits = 0, maxFractionDigits = 0)
        // Descent is passed through Math.abs, so a negative stored descent such as -120 is shown
        // as 120 with the Down label.
        val descent = elevationFormatter.format(Math.abs(item.descent), showLabel = true, minFractionDigits = 0, maxFractionDigits = 0)
        // The three parts are joined by the same separator character with two spaces on each side.
        lengthTextView.text = "$trailLength  \u2E33  $ascent Up  \u2E33  $descent Down"
        difficultyImageView.setImageResource(AreaQueries.difficultyImageResource(trailDifficulty(item)))

        featuredTextView.visibility = if (item.featured) View.VISIBLE else View.GONE

        // the photo and the elevation profile are only shown when the item is expanded
        photoImageView.visibility = if (expanded) View.VISIBLE else View.GONE
        profileView.visibility = if (expanded) View.VISIBLE else View.GONE

        if (expanded) {
            // The profile is given the trail id only when expanded; collapsed rows leave it hidden
            // and untouched.
            profileView.trailId = item.id
        }
    }
}
