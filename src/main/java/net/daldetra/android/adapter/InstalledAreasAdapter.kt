/*
 * Lists installed area packages with the dark row theme and progress shown. Above them is a header
 * counting the valid areas. The base adapter supplies the row types and other rows; this class
 * substitutes its own header holder and text.
 */
package net.daldetra.android.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.trailrunproject.android.R
import io.realm.RealmResults
import net.daldetra.apcore.models.Package

class InstalledAreasAdapter(context: Context, areas: RealmResults<Package>?, listener: AreasAdapterListener)
    : BaseAreasAdapter(context, areas, listener) {

    override val showProgress: Boolean
        get() = true

    override val theme: AreaViewHolder.Theme
        get() = AreaViewHolder.Theme.Dark

    /**
     * The count shown in the header. It stays 0 until updateValidAreas is called.
     */
    private var validAreas = 0

    fun updateValidAreas(count: Int) {
        validAreas = count
        // Only row 0, the header, is refreshed; nothing is notified while the list is empty.
        if (itemCount > 0) notifyItemChanged(0)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The header view type gets this adapter's own holder, and every other type is left to the
        // base adapter.
        if (viewType == ViewType.Header.id) {
            return InstalledHeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.areas_header, parent, false))
        }
        return super.onCreateViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is InstalledHeaderViewHolder) {
            // Formats installed_areas with the current count, so a count of 3 fills its
            // placeholder with 3.
            holder.titleTextView.text = context.getString(R.string.installed_areas, validAreas)
        } else {
            super.onBindViewHolder(holder, position)
        }
    }
}
