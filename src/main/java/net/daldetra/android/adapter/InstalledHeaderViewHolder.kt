/*
 * Adds no members to AreaHeaderViewHolder, so AreasAdapter's header check also matches it.
 */
package net.daldetra.android.adapter

import android.view.View

class InstalledHeaderViewHolder(view: View) : AreaHeaderViewHolder(view)
