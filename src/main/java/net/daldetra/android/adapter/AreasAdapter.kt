/*
 * Shows a RecyclerView list of Package areas under a header row that displays the title given to
 * the constructor, building on BaseAreasAdapter. Creation and binding both handle the header first
 * and pass every other case to the base class.
 */
package net.daldetra.android.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.trailrunproject.android.R
import io.realm.RealmResults
import net.daldetra.apcore.models.Package

class AreasAdapter(val title: String, context: Context, areas: RealmResults<Package>?, listener: BaseAreasAdapter.AreasAdapterListener)
    : BaseAreasAdapter(context, areas, listener) {

    override val showProgress: Boolean
        get() = true

    /**
     * Dark by default; declared var so it can be changed after construction.
     */
    override var theme: AreaViewHolder.Theme = AreaViewHolder.Theme.Dark

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Stays null unless the header branch runs, which lets the elvis below fall through to the
        // base class.
        var vh: RecyclerView.ViewHolder? = null
        if (viewType == ViewType.Header.id) {
            val v = LayoutInflater.from(context)
                    .inflate(R.layout.areas_header, parent, false)
            vh = AreaHeaderViewHolder(v)
        }


        return vh ?:
                // if not the header, let the super handle the view creation
                super.onCreateViewHolder(parent, viewType)

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Header holders are found by type rather than by position, and only they receive the
        // title.
        if (holder is AreaHeaderViewHolder) {
            holder.titleTextView.text = title
        } else {
            super.onBindViewHolder(holder, position)
        }
    }

}
