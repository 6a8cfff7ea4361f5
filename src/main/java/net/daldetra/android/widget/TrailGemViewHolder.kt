/*
 * Binds a gem's or trail's rating row in a RecyclerView item. bindItem shows the aggregate score
 * and count; bindGem and bindTrail then subscribe to the user's own rating in Realm, and
 * configureRatings swaps the aggregate bar for the user's bar whenever such a rating exists.
 */
package net.daldetra.android.widget

import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.trailrunproject.android.R
import io.reactivex.disposables.Disposable
import io.realm.Realm
import io.realm.RealmList
import net.daldetra.android.safeDispose
import net.daldetra.apcore.models.TrailRating
import net.daldetra.apcore.models.Gem
import net.daldetra.apcore.models.GemRating
import net.daldetra.apcore.models.Photo
import net.daldetra.apcore.models.Trail
import net.daldetra.apcore.models.UserItemStatus

/** A basic TrailGem holder */
open class TrailGemViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
    private val rateBar = view.findViewById<RatingBar>(R.id.rateBar)
    private val userRateBar = view.findViewById<RatingBar>(R.id.userRateBar)

    val countTextView = view.findViewById<TextView>(R.id.ratingCountTextView)
    /**
     * Held so that a rebind can end the previous rating subscription.
     */
    var ratingDisposable: Disposable? = null

    fun bindGem(item: Gem, realm: Realm) {
        bindItem(item.photos, item.scoreAvg, item.scoreCount, realm)

        // Bind rating info
        cleanup()

        // cleanup runs first so a recycled holder stops listening to the previous item; ratings
        // marked PendingDelete are ignored, and the flowable emits again when the Realm results
        // change.
        ratingDisposable = realm.where(GemRating::class.java).equalTo("gemId", item.id)
                .notEqualTo("rawStatus", UserItemStatus.PendingDelete.text).findAll().asFlowable().subscribe {
            // Only the first matching rating is used; none gives null, which restores the
            // aggregate bar.
            val rating = it.firstOrNull()
            configureRatings(rating?.score)
        }
    }

    fun bindTrail(item: Trail, realm: Realm) {
        bindItem(item.photos, item.scoreAvg, item.scoreCount, realm)

        // Bind rating info

        cleanup()
        // Same pattern as bindGem, keyed by trailId.
        ratingDisposable = realm.where(TrailRating::class.java).equalTo("trailId", item.id)
                .notEqualTo("rawStatus", UserItemStatus.PendingDelete.text).findAll().asFlowable().subscribe {
            val rating = it.firstOrNull()
            configureRatings(rating?.score)
        }
    }

    /** Subclasses can override to add their own binding functionality */
    open fun bindItem(photos: RealmList<Photo>, scoreAvg: Float, scoreCount: Int, realm: Realm) {
        rateBar.rating = scoreAvg

        // A zero count shows no number; e.g. scoreAvg 4.5 with 12 ratings shows 12, and both
        // values go into the accessibility text.
        if (scoreCount > 0) {
            countTextView.text = "" + scoreCount

            val string =  view.context.getString(R.string.rating_stars_desc, scoreAvg, scoreCount)
            rateBar.contentDescription = string
            countTextView.contentDescription = string
        }
        else {
            countTextView.text = ""

            val string = view.context.getString(R.string.rating_stars_unrated_desc)
            rateBar.contentDescription = string
            countTextView.contentDescription = string
        }
    }

    /** Clean up misc resources.  This is called on rebind */
    fun cleanup() {
        // Does nothing before the first bind, while ratingDisposable is still null.
        ratingDisposable?.safeDispose()
    }

    fun configureRatings(userScore: Int?) {
        // A user score hides the aggregate bar; e.g. score 3 sets userRateBar to 3.0 and builds
        // its description from the user string.
        userScore?.let {
            rateBar.visibility = View.GONE
            userRateBar.rating = it.toFloat()
            userRateBar.contentDescription = view.context.getString(R.string.rating_stars_user_desc, userScore)
            userRateBar.visibility = View.VISIBLE
        }  ?: run {
            userRateBar.visibility = View.GONE
            rateBar.visibility = View.VISIBLE
        }
    }
}
