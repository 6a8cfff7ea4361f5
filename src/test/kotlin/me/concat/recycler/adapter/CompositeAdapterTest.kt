/*
 * A Robolectric test of how CompositeAdapter joins child adapters into one list. It checks that
 * item counts add up and that a global position maps to its child and local position. It also
 * checks that children get distinct view types and that a child's change notice is shifted by the
 * child's offset.
 */
package me.concat.recycler.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CompositeAdapterTest {
    /**
     * A fake child with a fixed item count and view type 0 for every item, so any difference
     * between composite types comes from the composite itself.
     */
    private class Child(val size: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = size
        override fun getItemViewType(position: Int) = 0
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(View(parent.context)) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
    }

    @Test
    fun mapsPositionsTypesAndChangesAcrossChildren() {
        val first = Child(3)
        val empty = Child(0)
        val second = Child(5)
        val composite = CompositeAdapter()
        listOf(first, empty, second).forEach { composite.addAdapter(it) }

        assertEquals(8, composite.itemCount)
        // Position 4 lies past the 3 items of first and the 0 of empty, so it is index 4 − 3 = 1
        // in second.
        val group = composite.findGroupPosition(4)
        assertSame(second, group.adapter)
        assertEquals(1, group.localPosition)
        assertEquals(-1, composite.getAdapterOffset(empty))
        // Positions 0 and 3 both report child type 0, so they must be told apart by the composite.
        assertNotEquals(composite.getItemViewType(0), composite.getItemViewType(3))

        val changed = mutableListOf<Pair<Int, Int>>()
        composite.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                changed += positionStart to itemCount
            }
        })
        // second starts at offset 3, so its changed range starting at 2 is expected at 5 with
        // count 2.
        second.notifyItemRangeChanged(2, 2)
        assertEquals(listOf(5 to 2), changed)
    }
}
