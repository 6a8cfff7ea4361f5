/*
 * A screen that lets the user rate a trail or a gem with a star bar and, for trails only, a
 * difficulty choice, then stores the result in the Realm data store. onAttach opens a Realm, wires
 * the widgets and loads any stored rating into them through bindRating. Each widget change
 * refreshes its label and re-checks whether Save may be enabled. saveRating reads the widget
 * values, hands a write block to PackageSyncManager that opens its own Realm and creates, updates,
 * deletes or flags the record, and a completion callback then requests a user-item sync and
 * notifies the listener on the UI thread.
 */
package net.daldetra.android.controller.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.RatingBar
import android.widget.TextView
import net.daldetra.aputils.log.Logger
import com.trailrunproject.android.R
import io.realm.Realm
import net.daldetra.android.APScreen
import net.daldetra.android.controller.base.BaseController
import net.daldetra.android.widget.BackLabelController
import net.daldetra.apcore.AppSession.Session
import net.daldetra.apcore.getDataRealm
import net.daldetra.apcore.models.GemRating
import net.daldetra.apcore.models.TrailDifficulty
import net.daldetra.apcore.models.TrailRating
import net.daldetra.apcore.models.UserItemStatus
import net.daldetra.apcore.models.UserSyncItem
import net.daldetra.apcore.models.description
import net.daldetra.apcore.sync.SyncService
import net.daldetra.apcore.sync.packagesync.PackageSyncManager
import net.daldetra.apcore.sync.usersync.UserItem
import net.daldetra.aputils.BundleBuilder
import net.daldetra.aputils.analytics.Screen

class RatingController(args: Bundle) : BaseController(args), BackLabelController {
    /**
     * Names a trail or a gem depending on mode; if the key is missing, getInt returns 0.
     */
    var id: Int = args.getInt(ID_KEY)
    val modeKey: String? = args.getString(MODE_KEY)
    /**
     * Mode.valueOf throws IllegalArgumentException when the stored string is not an enum name; an
     * absent key falls back to Trail.
     */
    var mode: Mode = if(modeKey != null) {
        Mode.valueOf(modeKey)
    } else Mode.Trail
    override val backButtonLabel: String? = args.getString(BACK_BUTTON_LABEL_KEY)

    override val screen: Screen?
        get() = APScreen.Rating

    /**
     * Assigned in onAttach and closed in onDetach, so bindRating and enableDisableSave may only
     * run while the view is attached.
     */
    lateinit var realm: Realm
    /**
     * Set only by newInstance and never written to the bundle, so a controller built straight from
     * a bundle has no listener and saves finish silently.
     */
    var listener: TrailRatingListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.controller_rating, container, false)
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // Balanced by the close in onDetach, so each attach opens exactly one instance.
        realm = Session.getDataRealm()

        val rateTitle = view.findViewById<TextView>(R.id.rateTitleTextView)
        if(mode == Mode.Trail) {
            rateTitle.text = resources!!.getString(R.string.rate_trail)
        } else if(mode == Mode.Gem) {
            rateTitle.text = resources!!.getString(R.string.rate_gem)
        }

        // Difficulty applies only to trails, so gems hide the whole difficulty section.
        if(mode != Mode.Trail) {
            view.findViewById<LinearLayout>(R.id.difficultyLayout).visibility = View.GONE
        }

        view.findViewById<RatingBar>(R.id.rateBar).setOnRatingBarChangeListener{ _, rating, _ ->
            updateRating(rating)
        }

        view.findViewById<RadioGroup>(R.id.difficultyRadioGroup).setOnCheckedChangeListener { _, checkedId ->
            updateDifficulty(checkedId)
        }

        // Giving the root a click listener makes it clickable, so taps on empty space are consumed
        // by this view.
        view.setOnClickListener { }

        view.findViewById<Button>(R.id.saveButton).setOnClickListener {
            saveRating()
        }

        view.findViewById<Button>(R.id.clearRatingsButton).setOnClickListener {
            clearRatings()
        }

        // bindRating pushes stored values into the widgets with set=true, and the explicit call
        // after it still sets the Save state when nothing is stored.
        bindRating()
        enableDisableSave()
    }

    fun bindRating() {
        if(mode == Mode.Trail) {
            val rating = realm
                .where(TrailRating::class.java)
                .equalTo("trailId", id)
                .findFirst()

            if(rating != null) {
                updateRating(rating.stars.toFloat(), true)
                val difficulty = rating.difficulty
                if(difficulty != null) {
                    // difficulties and difficultyIds are parallel lists, so the same index maps an
                    // enum value to its radio button; a value missing from the list leaves the
                    // group unchecked.
                    val idx = difficulties.indexOf(difficulty)
                    if(idx > -1) {
                        updateDifficulty(difficultyIds[idx], true)
                    }
                }
            }
        } else if(mode == Mode.Gem) {
            val rating = realm
                .where(GemRating::class.java)
                .equalTo("gemId", id)
                .findFirst()

            if(rating != null) {
                updateRating(rating.stars.toFloat(), true)
            }
        }
    }

    fun clearRatings() {
        val difficultyGroup = view!!.findViewById<RadioGroup>(R.id.difficultyRadioGroup)
        val ratingBar = view!!.findViewById<RatingBar>(R.id.rateBar)
        // Only the widgets are reset; the stored record stays until Save, where zero stars and no
        // difficulty lead to deletion or PendingDelete.
        difficultyGroup.clearCheck()
        ratingBar.rating = 0f
    }

    fun updateRating(rating: Float, set: Boolean = false) {
        // Maps stars to a label by truncation, e.g. 3.5 gives toInt 3, index 2, "Good"; 0 gives
        // index -1 and clears the text.
        val descriptions = listOf("Lousy", "Okay", "Good", "Great", "Awesome!")
        val ratingIdx = rating.toInt() - 1
        val rateDescription = view!!.findViewById<TextView>(R.id.rateDescriptionTextView)
        if(ratingIdx >= 0) {
            rateDescription.text = descriptions[ratingIdx]
        } else {
            rateDescription.text = null
        }

        // Only the loading path passes set=true; user changes already show on the bar, so they are
        // not written back.
        if(set) {
            view!!.findViewById<RatingBar>(R.id.rateBar).rating = rating
        }

        enableDisableSave()
    }

    fun updateDifficulty(checkedId: Int, set: Boolean = false) {
        // The -1 that an empty group reports is not in difficultyIds, so the description is
        // cleared.
        val idx = difficultyIds.indexOf(checkedId)
        val difficultyDescription = view!!.findViewById<TextView>(R.id.difficultyDescriptionTextView)
        if(idx >= 0)
            difficultyDescription!!.text = difficulties[idx].description()
        else
            difficultyDescription.text = null

        if(set)
            view!!.findViewById<RadioGroup>(R.id.difficultyRadioGroup).check(checkedId)

        enableDisableSave()
    }

    fun enableDisableSave() {
        val difficultyGroup = view!!.findViewById<RadioGroup>(R.id.difficultyRadioGroup)
        val ratingBar = view!!.findViewById<RatingBar>(R.id.rateBar)

        // The when covers both modes, and each query is cast to UserSyncItem so both branches
        // share one type.
        val rating = when(mode) {
            Mode.Trail -> realm
                .where(TrailRating::class.java)
                .equalTo("trailId", id)
                .findFirst() as UserSyncItem?
            Mode.Gem -> realm
                .where(GemRating::class.java)
                .equalTo("gemId", id)
                .findFirst() as UserSyncItem?
        }

        val difficultyId = difficultyGroup.checkedRadioButtonId
        // Save stays enabled when a stored rating exists even with every input cleared, e.g. 0
        // stars and no difficulty, so saving can remove that rating.
        var enable = difficultyId > 0 || ratingBar.rating > 0 || rating != null
        view!!.findViewById<Button>(R.id.saveButton).setEnabled(enable)
    }

    fun saveRating() {
        val difficultyGroup = view!!.findViewById<RadioGroup>(R.id.difficultyRadioGroup)
        val ratingBar = view!!.findViewById<RatingBar>(R.id.rateBar)
        // Widget values are read here and captured by the write block, which never touches the
        // views.
        val stars = ratingBar.rating
        val difficultyId = difficultyGroup.checkedRadioButtonId
        var diff: TrailDifficulty? = null
        // With no button checked, difficultyId is -1, idx is -1 and diff stays null.
        val idx = difficultyIds.indexOf(difficultyId)
        if(idx >= 0) {
            diff = difficulties[idx]
        }

        PackageSyncManager.executePriorityWrite({
            // The block uses its own Realm rather than the controller's and closes it in finally,
            // even if a write throws.
            val loopRealm = Session.getDataRealm()
            try {
                loopRealm.beginTransaction()
                if(mode == Mode.Trail) {
                    var trailRating = loopRealm
                        .where(TrailRating::class.java)
                        .equalTo("trailId", id)
                        .findFirst()

                    // Three cases: no record but some input creates one, some input updates the
                    // existing record, and no input removes an existing record.
                    if(trailRating == null && (stars > 0 || diff != null)) {
                        // No existing rating, create new one and set values
                        trailRating = TrailRating()
                        trailRating.trailId = id
                        trailRating.difficulty = diff
                        if(stars > 0) {
                            // Fractional stars are truncated, so 4.5 stores 4; a new record
                            // holding only a difficulty keeps TrailRating's default stars.
                            trailRating.stars = stars.toInt()
                        }

                        loopRealm.copyToRealm(trailRating)
                    } else if(stars > 0 || diff != null) {
                        // Updating existing rating, set values
                        trailRating?.status = UserItemStatus.New
                        trailRating?.difficulty = diff
                        trailRating?.stars = stars.toInt()
                    } else if(trailRating != null) {
                        // Rating and difficulty cleared, delete or mark for delete
                        if ((trailRating.status == UserItemStatus.New)) {
                            trailRating.deleteFromRealm()
                        } else {
                            trailRating.status = UserItemStatus.PendingDelete
                        }
                    }
                } else if(mode == Mode.Gem) {
                    var gemRating = loopRealm
                        .where(GemRating::class.java)
                        .equalTo("gemId", id)
                        .findFirst()

                    // Gems have no difficulty, so stars alone decide between create, update and
                    // removal.
                    if(gemRating == null && stars > 0) {
                        gemRating = GemRating()
                        gemRating.gemId = id
                        if(stars > 0) {
                            gemRating.stars = stars.toInt()
                        }

                        loopRealm.copyToRealm(gemRating)
                    } else if(stars > 0) {
                        gemRating?.status = UserItemStatus.New
                        gemRating?.stars = stars.toInt()
                    } else if(gemRating != null) {
                        // Rating changed to zero, delete or mark for delete
                        if(gemRating.status == UserItemStatus.New) {
                            gemRating.deleteFromRealm()
                        } else {
                            gemRating.status = UserItemStatus.PendingDelete
                        }
                    }
                }

                loopRealm.commitTransaction()
            } finally {
                loopRealm.close()
            }

        }, { error ->
            if(error != null) {
                Logger.error(error, "Error saving rating")
            }

            // The callback runs whether or not the write failed: the error is only logged, and the
            // sync and listener call still follow.
            val items = when(mode) {
                Mode.Trail -> listOf(UserItem.TrailRating)
                Mode.Gem -> listOf(UserItem.GemRating)
            }

            // With no activity attached, no sync is requested.
            activity?.let { SyncService.syncUserItems(items, it) }

            // The callback is posted to the UI thread, so the listener may touch views.
            activity?.runOnUiThread {
                listener?.saveTrailRatingCompleted()
            }
        } )
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
        // Closes the Realm opened in onAttach.
        realm.close()
    }

    enum class Mode {
        Trail,
        Gem,
    }

    companion object {
        const val BACK_BUTTON_LABEL_KEY = "RatingController.BACK_BUTTON_LABEL"
        val ID_KEY = "RatingController.ID"
        val MODE_KEY = "RatingController.MODE"
        /**
         * The order must match difficulties index for index, since both bindRating and saveRating
         * translate between them by position.
         */
        val difficultyIds = listOf<Int>(
            R.id.greenRadioButton,
            R.id.greenBlueRadioButton,
            R.id.blueRadioButton,
            R.id.blueBlackRadioButton,
            R.id.blackRadioButton,
            R.id.dblackRadioButton)
        val difficulties = listOf<TrailDifficulty>(
            TrailDifficulty.green,
            TrailDifficulty.greenBlue,
            TrailDifficulty.blue,
            TrailDifficulty.blueBlack,
            TrailDifficulty.black,
            TrailDifficulty.dblack)

        /**
         * The listener is set on the instance after construction because it cannot be stored in
         * the Bundle.
         */
        fun newInstance(id: Int, mode: Mode, backButtonLabel: String, listener: TrailRatingListener): RatingController {
            val bundle = BundleBuilder(Bundle())
                    .putInt(ID_KEY, id)
                    .putString(MODE_KEY, mode.name)
                    .putString(BACK_BUTTON_LABEL_KEY, backButtonLabel)
                    .bundle

            val controller = RatingController(bundle)
            controller.listener = listener
            return controller
        }
    }
}
