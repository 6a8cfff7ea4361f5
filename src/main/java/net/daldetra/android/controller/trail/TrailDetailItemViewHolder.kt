/*
 * Fills one trail row of a list from a Trail. The constructor looks up the child views once, and
 * bindItem then sets the title, the length and ascent line, the difficulty icon and the featured
 * badge. bindItem hands the trail's latest condition to updateCondition, which can also be called
 * alone to refresh only the conditions block. That block is shown when a condition exists and
 * hidden otherwise.
 */
package net.daldetra.android.controller.trail

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.trailrunproject.android.R
import io.realm.Realm
import net.daldetra.android.widget.TrailGemViewHolder
import net.daldetra.apcore.latestCondition
import net.daldetra.apcore.models.Trail
import net.daldetra.apcore.models.TrailCondition
import net.daldetra.apcore.models.TrailConditionStatus
import net.daldetra.apcore.models.AreaQueries
import net.daldetra.apcore.models.trailDifficulty
import net.daldetra.aputils.MeasurementFormatter
import org.ocpsoft.prettytime.PrettyTime

/**
 * The caller supplies the two formatters, so length and ascent appear in whatever units those
 * formatters are set up for.
 */
class TrailDetailItemViewHolder(view: View, private val lengthFormatter: MeasurementFormatter,
                                private val elevationFormatter: MeasurementFormatter) : TrailGemViewHolder(view) {

    val titleTextView: TextView = view.findViewById(R.id.titleTextView)
    val lengthTextView: TextView = view.findViewById(R.id.lengthTextView)
    private val difficultyImageView: ImageView = view.findViewById(R.id.difficultyImageView)
    private val featuredTextView: TextView = view.findViewById(R.id.featuredTextView)
    private val conditionsDetailImageView: ImageView = view.findViewById(R.id.conditionsDetailImageView)
    private val conditionTextView: TextView = view.findViewById(R.id.conditionTextView)
    private val conditionDetailTextView: TextView = view.findViewById(R.id.conditionDetailTextView)
    private val conditionUpdatedTextView: TextView = view.findViewById(R.id.conditionUpdatedTextView)

    private var trailId: Int = 0

    /**
     * Calls the base holder's bindTrail before setting this row's own views.
     */
    fun bindItem(item: Trail, position: Int?, realm: Realm) {
        bindTrail(item, realm)

        trailId = item.id

        titleTextView.setText(item.title)

        // Length keeps at most one decimal and ascent none, with its label shown; the two are
        // joined as "<length> ⸳ <ascent> Ascent".
        val lengthText = lengthFormatter.format(item.length, minFractionDigits = 0, maxFractionDigits = 1)
        val ascentText = elevationFormatter.format(item.ascent, showLabel = true, minFractionDigits = 0, maxFractionDigits = 0)
        lengthTextView.setText("$lengthText ⸳ $ascentText Ascent")

        // The difficulty is worked out from the trail and then mapped to a drawable resource id.
        val difficulty = AreaQueries.difficultyImageResource(trailDifficulty(item))
        difficultyImageView.setImageResource(difficulty)

        // GONE rather than INVISIBLE, so a row that is not featured takes no space for the badge.
        featuredTextView.visibility = if (item.featured) View.VISIBLE else View.GONE

        updateCondition(item.latestCondition())
    }

    fun updateCondition(latest: TrailCondition?) {
        if (latest != null) {
            view.findViewById<RelativeLayout>(R.id.conditionsDetailLayout).visibility = View.VISIBLE

            conditionsDetailImageView.setImageResource(latest.status.imageResource)

            conditionTextView.text = "Conditions: ${latest.status.title}"
            conditionTextView.setTextColor(latest.status.color(view.context))

            conditionDetailTextView.text = latest.desc

            // Shows the update time relative to now, as PrettyTime formats it, rather than as a
            // fixed date.
            val prettyTime = PrettyTime()
            conditionUpdatedTextView.text = prettyTime.format(latest.date)
        } else {
            view.findViewById<RelativeLayout>(R.id.conditionsDetailLayout).visibility = View.GONE

            // The hidden views still get the Unknown status icon and title, so no earlier trail's
            // status is left in them.
            val status = TrailConditionStatus.Unknown
            conditionsDetailImageView.setImageResource(status.imageResource)

            conditionTextView.text = "Conditions: ${status.title}"
            conditionTextView.setTextColor(status.color(view.context))
        }
    }

}
