/*
 * Shows a user's saved trails and gems in a sectioned RecyclerView, with a header row per section
 * and a card per saved item. Binding looks up each row's section and position, fills the card and
 * wires two taps: opening the item, which notifies the listener and posts a navigation event on
 * the EventBus, and the heart button, which removes the saved item. Removal runs as a priority
 * write on a separately opened data Realm, changes the item's status, and then asks SyncService to
 * sync that item type.
 */
package net.daldetra.android.controller.profile

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.trailrunproject.android.R

import io.realm.Realm

import net.daldetra.android.controller.Events
import net.daldetra.android.controller.profile.base.BaseUserItemAdapter
import net.daldetra.android.controller.traillist.TrailListAdapter
import net.daldetra.android.widget.TrailGemPhotoViewHolder
import net.daldetra.android.widget.WidgetUtils
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.getDataRealm
import net.daldetra.apcore.models.AreaQueries
import net.daldetra.apcore.models.Gem
import net.daldetra.apcore.models.GemTodo
import net.daldetra.apcore.models.Trail
import net.daldetra.apcore.models.TrailTodo
import net.daldetra.apcore.models.UserItemStatus
import net.daldetra.apcore.models.toLatLng
import net.daldetra.apcore.models.trailDifficulty
import net.daldetra.apcore.sync.SyncService
import net.daldetra.apcore.sync.packagesync.PackageSyncManager
import net.daldetra.apcore.sync.usersync.UserItem
import net.daldetra.apcore.utils.Numbers
import net.daldetra.aputils.MeasurementFormatter

import org.greenrobot.eventbus.EventBus

/**
 * The three type arguments to BaseUserItemAdapter are TrailTodo, GemTodo and TrailTodo; sections,
 * editing, realm, listener and context all come from that base class.
 */
class TodoAdapter(context: Context) : BaseUserItemAdapter<TrailTodo, GemTodo, TrailTodo>(context) {
    /**
     * Both formatters are passed into every TrailTodoViewHolder created in onCreateViewHolder, so
     * all trail rows share them.
     */
    val lengthFormatter = Numbers.lengthFormatter
    val elevationFormatter = Numbers.elevationFormatter

    /**
     * A sectionPosition is read as 1-based within its section, so items[sectionPosition - 1] is
     * the row's data. For a section of 3 items, position 1 reads items[0] and is marked first, and
     * position 3 reads items[2] and is marked last.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val sectionedItem = getSectionedItem(position)
        // A position with no sectioned item is only logged, and the holder keeps whatever it last
        // showed.
        if (sectionedItem == null) {
            timber.log.Timber.i("TodoAdapter.onBindViewHolder sectioned position null")
        } else if (holder is TrailListAdapter.HeaderViewHolder) {
            holder.bind(sectionedItem.section.title)
        } else if (holder is TrailTodoViewHolder) {
            val itemPosition = sectionedItem.sectionPosition
            // The cast assumes that a TrailTodoViewHolder only ever sits at a position whose
            // section holds TrailTodo objects, and it throws otherwise.
            val trailTodo = sectionedItem.section.items[itemPosition - 1] as TrailTodo
            val trail = trailTodo.trail
            if (trail != null) {
                holder.bindItem(trail, itemPosition == 1, itemPosition == sectionedItem.section.items.size, editing, realm)
                val trailId = trail.id
                // The id and the bounds are taken at bind time, so the click handler sends the
                // values of the trail as it was bound.
                val trailBounds = AreaQueries.getBounds(trail)
                holder.view.setOnClickListener {
                    listener?.onTrailClick(trailId)
                    EventBus.getDefault().post(Events.GotoTrailEvent(trailId, trailBounds))
                }
                // The listener is set again on every bind, so a recycled holder always removes the
                // trail it currently shows.
                holder.favoriteButton.setOnClickListener {
                    removeTrailTodo(trailId)
                }
            } else {
                timber.log.Timber.i("TodoAdapter.onBindViewHolder trail null")
            }
        } else if (holder is GemTodoViewHolder) {
            val itemPosition = sectionedItem.sectionPosition
            val gemTodo = sectionedItem.section.items[itemPosition - 1] as GemTodo
            val gem = gemTodo.gem
            if (gem != null) {
                holder.bindItem(gem, itemPosition == 1, itemPosition == sectionedItem.section.items.size, editing, realm)
                val gemId = gem.id
                holder.view.setOnClickListener {
                    listener?.onGemClick(gemId)
                    // Unlike the trail bounds, gem.toLatLng() is called when the click happens,
                    // using the gem object captured at bind time.
                    EventBus.getDefault().post(Events.GotoGemEvent(gemId, gem.toLatLng()))
                }
                holder.favoriteButton.setOnClickListener {
                    removeGemTodo(gemId)
                }
            } else {
                timber.log.Timber.i("TodoAdapter.onBindViewHolder gem null")
            }
        }
    }

    /**
     * The when has no else branch, so every value that ViewType.fromInt can return needs its own
     * layout and holder here.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (ViewType.fromInt(viewType)) {
            ViewType.Header -> {
                val headerView = LayoutInflater.from(context).inflate(R.layout.list_header_item, parent, false)
                TrailListAdapter.HeaderViewHolder(headerView)
            }
            ViewType.TrailRow -> {
                val trailView = LayoutInflater.from(context).inflate(R.layout.trail_list_card, parent, false)
                TrailTodoViewHolder(trailView, lengthFormatter, elevationFormatter)
            }
            ViewType.GemRow -> {
                val gemView = LayoutInflater.from(context).inflate(R.layout.gem_list_card, parent, false)
                GemTodoViewHolder(gemView)
            }
        }
    }

    /**
     * Only the item's status changes here; the visible list is not updated by this method itself.
     */
    fun removeTrailTodo(trailId: Int) {
        // The work runs in the first lambda, and the second lambda is empty, so nothing runs after
        // completion.
        PackageSyncManager.executePriorityWrite({
            val appContext = AppSession.Session
            // This Realm is opened from the app session rather than taken from the adapter's own
            // realm, and the finally block closes it.
            val userRealm = getDataRealm(appContext)
            try {
                // When no TrailTodo matches, no transaction starts, but the sync request below is
                // still sent.
                val trailTodo = userRealm.where(TrailTodo::class.java).equalTo("trail.id", trailId).findFirst()
                trailTodo?.let {
                    userRealm.beginTransaction()
                    // A New item is deleted outright. Any other status becomes PendingDelete, so
                    // that the sync can remove it from the server. An item that is already
                    // PendingDelete is left unchanged.
                    if (trailTodo.status === UserItemStatus.New) {
                        // delete if new
                        trailTodo.deleteFromRealm()
                    } else if (trailTodo.status !== UserItemStatus.PendingDelete) {
                        trailTodo.status = UserItemStatus.PendingDelete
                    }
                    userRealm.commitTransaction()
                }
                SyncService.syncUserItems(listOf(UserItem.TrailTodo), context)
            } catch (e: Exception) {
                timber.log.Timber.e(e, "Error removing Todo")
            } finally {
                // If an exception is thrown between beginTransaction and commitTransaction, the
                // open transaction is cancelled here before the Realm is closed.
                if (userRealm.isInTransaction) {
                    userRealm.cancelTransaction()
                }
                userRealm.close()
            }
        }, {})
    }

    fun removeGemTodo(gemId: Int) {
        PackageSyncManager.executePriorityWrite({
            val appContext = AppSession.Session
            val userRealm = getDataRealm(appContext)
            try {
                val gemTodo = userRealm.where(GemTodo::class.java).equalTo("gem.id", gemId).findFirst()
                gemTodo?.let {
                    userRealm.beginTransaction()
                    if (gemTodo.status === UserItemStatus.New) {
                        // delete if new
                        gemTodo.deleteFromRealm()
                    } else if (gemTodo.status !== UserItemStatus.PendingDelete) {
                        gemTodo.status = UserItemStatus.PendingDelete
                    }
                    userRealm.commitTransaction()
                }
                SyncService.syncUserItems(listOf(UserItem.GemTodo), context)
            } catch (e: Exception) {
                timber.log.Timber.e(e, "Error removing Todo")
            } finally {
                if (userRealm.isInTransaction) {
                    userRealm.cancelTransaction()
                }
                userRealm.close()
            }
        }, {})
    }

    /**
     * Both row types call cleanup when they leave the window; header holders have nothing to
     * release.
     */
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if (holder is TrailTodoViewHolder) {
            holder.cleanup()
        } else if (holder is GemTodoViewHolder) {
            holder.cleanup()
        }
    }

    /**
     * Besides the photo binding inherited from TrailGemPhotoViewHolder, this holder keeps the id
     * of the trail it last bound.
     */
    open class TrailTodoViewHolder(view: View, val lengthFormatter: MeasurementFormatter, val elevationFormatter: MeasurementFormatter) : TrailGemPhotoViewHolder(view) {
        val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
        val lengthTextView: TextView = itemView.findViewById(R.id.lengthTextView)
        val diffImageView: ImageView = itemView.findViewById(R.id.difficultyImageView)
        val locTextView: TextView = itemView.findViewById(R.id.locationTextView)
        /**
         * The result is nullable, so when the layout has no featured label, the visibility step in
         * bindItem is skipped.
         */
        val featuredTextView: TextView? = itemView.findViewById(R.id.featuredTextView)
        val favoriteButton: ImageButton = itemView.findViewById(R.id.favoriteButton)
        var trailId = 0

        fun bindItem(item: Trail, isFirstItem: Boolean, isLastItem: Boolean, editing: Boolean, realm: Realm) {
            super.bindTrail(item, realm)
            trailId = item.id
            titleTextView.text = item.title
            // The length is shown with between 0 and 1 fraction digits, so a length of 3.0 is
            // shown as "3". It is then combined with the elevation in trail_length_template.
            val formattedLengthString = lengthFormatter.format(item.length, minFractionDigits = 0, maxFractionDigits = 1)
            val formattedElevationString = elevationFormatter.format(item.ascent.toDouble(), true, 0, 0)
            val trailInfoString = view.resources.getString(R.string.trail_length_template, formattedLengthString, formattedElevationString)
            lengthTextView.text = trailInfoString
            diffImageView.setImageResource(AreaQueries.difficultyImageResource(trailDifficulty(item)))
            locTextView.text = item.location
            featuredTextView?.visibility = if (item.featured) View.VISIBLE else View.GONE
            // The heart always shows as selected, because every row in this list is already a
            // saved item.
            favoriteButton.setImageResource(R.drawable.heart_selected)
            // The margins depend on whether the row is first or last in its section, so the
            // section's first and last cards get different margins from those in the middle.
            WidgetUtils.adjustListItemMargins(view, isFirstItem, isLastItem)
        }
    }

    open class GemTodoViewHolder(view: View) : TrailGemPhotoViewHolder(view) {
        val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
        val locTextView: TextView = itemView.findViewById(R.id.locationTextView)
        val favoriteButton: ImageButton = itemView.findViewById(R.id.favoriteButton)
        var gemId = 0

        /**
         * This method is open so subclasses can override the gem binding. The editing flag is
         * passed in along with the others.
         */
        open fun bindItem(item: Gem, isFirstItem: Boolean, isLastItem: Boolean, editing: Boolean, realm: Realm) {
            super.bindGem(item, realm)
            gemId = item.id
            titleTextView.text = item.title
            // City and state are joined with a comma, so a null value appears as the text "null".
            locTextView.text = "${item.city}, ${item.state}"
            favoriteButton.setImageResource(R.drawable.heart_selected)
            WidgetUtils.adjustListItemMargins(view, isFirstItem, isLastItem)
        }
    }
}
