package net.daldetra.android.controller.traillist

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.trailrunproject.android.R

import io.realm.Realm
import io.reactivex.disposables.Disposable

import net.daldetra.android.widget.TrailGemPhotoViewHolder
import net.daldetra.android.widget.WidgetUtils
import net.daldetra.apcore.models.AreaQueries
import net.daldetra.apcore.models.Trail
import net.daldetra.apcore.models.trailDifficulty
import net.daldetra.apcore.models.TrailTodo
import net.daldetra.apcore.models.UserItemStatus
import net.daldetra.aputils.MeasurementFormatter

open class TrailItemViewHolder(view: View, val lengthFormatter: MeasurementFormatter, val elevationFormatter: MeasurementFormatter)
    : TrailGemPhotoViewHolder(view) {

    val titleTextView: TextView = view.findViewById(R.id.titleTextView)
    val lengthTextView: TextView = view.findViewById(R.id.lengthTextView)
    val diffImageView: ImageView = view.findViewById(R.id.difficultyImageView)
    val locTextView: TextView = view.findViewById(R.id.locationTextView)
    val featuredTextView: TextView = view.findViewById(R.id.featuredTextView)
    val favoriteButton: ImageButton = view.findViewById(R.id.favoriteButton)

    /**
     * Id of the trail bound last. It is 0 until the first bind, and the to-do query below filters
     * on it.
     */
    var trailId: Int = 0
    var conditionDisposable: Disposable? = null
    /**
     * lateinit lets the first bind see that no subscription exists yet. Each later bind disposes
     * the old one before creating a new one.
     */
    private lateinit var todoDisposable: Disposable

    open fun bindItem(item: Trail, isFirstItem: Boolean, isLastItem: Boolean, realm: Realm) {
        bindTrail(item, realm)
        // Must be assigned before the to-do query is built, because the query reads this field
        // rather than item.id.
        trailId = item.id
        titleTextView.text = item.title
        // Length keeps up to one fraction digit, while ascent keeps none and carries its unit
        // label.
        val lengthString = lengthFormatter.format(item.length, minFractionDigits = 0, maxFractionDigits = 1)
        val elevGainString = elevationFormatter.format(item.ascent, showLabel = true, minFractionDigits = 0, maxFractionDigits = 0)
        lengthTextView.text = lengthString + " ⸳ " + elevGainString + " Ascent"
        diffImageView.setImageResource(AreaQueries.difficultyImageResource(trailDifficulty(item)))
        locTextView.text = item.location
        featuredTextView.visibility = if (item.featured) View.VISIBLE else View.GONE
        // A recycled holder must stop listening to the previously bound trail
        if (::todoDisposable.isInitialized) {
            todoDisposable.dispose()
        }
        // The heart is filled while a to-do for this trail exists that is not pending deletion
        todoDisposable = realm.where(TrailTodo::class.java)
                .equalTo("trail.id", trailId)
                .notEqualTo("rawStatus", UserItemStatus.PendingDelete.text)
                .findAll()
                .asFlowable()
                .subscribe { res -> configureTodo(res.size > 0) }

        WidgetUtils.adjustListItemMargins(view, isFirstItem, isLastItem)
    }

    /**
     * Runs on every emission of the to-do query, so the drawable follows additions and removals
     * without another bind.
     */
    private fun configureTodo(onList: Boolean) {
        if (onList) {
            favoriteButton.setImageResource(R.drawable.heart_selected)
        } else {
            favoriteButton.setImageResource(R.drawable.heart)
        }
    }
}
