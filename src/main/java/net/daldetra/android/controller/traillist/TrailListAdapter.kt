/*
 * Holds a trail list's two view types and the holder for header rows, which puts one nullable
 * title into its titleTextView.
 */
package net.daldetra.android.controller.traillist

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.trailrunproject.android.R

class TrailListAdapter {

    enum class ViewType { Header, Row }

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val titleTextView: TextView = view.findViewById(R.id.titleTextView)

        fun bind(title: String?) {
            titleTextView.text = title
        }
    }
}
