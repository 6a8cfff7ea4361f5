/*
 * Holds the title view of an area list's header row. The layout it is given must contain
 * R.id.titleTextView, or construction fails.
 */
package net.daldetra.android.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.trailrunproject.android.R

open class AreaHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val titleTextView: TextView = view.findViewById(R.id.titleTextView)
}
