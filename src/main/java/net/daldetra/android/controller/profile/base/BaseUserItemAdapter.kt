/*
 * Flattens up to two sections into one RecyclerView list. Each non-empty section adds a header row
 * and then its items; empty sections are skipped. A position is mapped back to a section and
 * offset by walking the shown sections in order. Subclasses bind rows and share the Realm opened
 * here.
 */
package net.daldetra.android.controller.profile.base

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import io.realm.Realm
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.getDataRealm

/**
 * A list in sections (trails, then gems), each led by a header row; T are the trail items, G the
 * gem items.
 */
abstract class BaseUserItemAdapter<T, G, S>(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    enum class ViewType {
        Header, TrailRow, GemRow;

        companion object {
            /**
             * This reverses ordinal for getItemViewType's values, and an int outside the enum's
             * range throws.
             */
            fun fromInt(value: Int) = values()[value]
        }
    }

    interface Listener {
        fun onTrailClick(trailId: Int)
        fun onGemClick(gemId: Int)
    }

    class Section(val title: String, val items: List<Any>, val rowType: ViewType)

    /**
     * [sectionPosition] 0 is the section's header, 1 its first item.
     */
    class SectionedItem(val section: Section, val sectionPosition: Int)

    val realm: Realm = getDataRealm(AppSession.Session)
    var listener: Listener? = null
    var editing = false
    private var sections = listOf<Section>()

    fun setItems(trailTitle: String, trails: List<T>, gemTitle: String, gems: List<G>) {
        sections = listOf(Section(trailTitle, trails as List<Any>, ViewType.TrailRow), Section(gemTitle, gems as List<Any>, ViewType.GemRow))
        notifyDataSetChanged()
    }

    private val shownSections get() = sections.filter { it.items.isNotEmpty() }

    /**
     * For example, with 2 trails and 3 gems, positions are 0 header, 1–2 trails, 3 header and 4–6
     * gems. Position 4 then gives the gem section with sectionPosition 1, and positions past the
     * end give null.
     */
    fun getSectionedItem(position: Int): SectionedItem? {
        var start = 0
        for (section in shownSections) {
            if (position <= start + section.items.size) return SectionedItem(section, position - start)
            start += section.items.size + 1
        }
        return null
    }

    override fun getItemCount() = shownSections.sumBy { it.items.size + 1 }

    override fun getItemViewType(position: Int): Int {
        val item = getSectionedItem(position) ?: return ViewType.Header.ordinal
        return if (item.sectionPosition == 0) ViewType.Header.ordinal else item.section.rowType.ordinal
    }
}
