/*
 * Presents a list of child RecyclerView adapters as one adapter whose positions run through each
 * child in list order. A position becomes a (child, local position) pair by summing child item
 * counts in order. View types and stable ids are remapped to values unique across children, using
 * per-child maps filled lazily from two shared counters. onCreateViewHolder only looks combined
 * types up, so it depends on getItemViewType having recorded them first. Each child's observer
 * forwards whole-set changes, and range changes shifted by that child's offset.
 */
package me.concat.recycler.adapter;

import android.util.SparseIntArray;
import android.view.ViewGroup;

import androidx.collection.LongSparseArray;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

// Shows several adapters one after another as a single adapter.
public class CompositeAdapter extends RecyclerView.Adapter {
    /**
     * Order here is display order, so where a child's items start depends on the item counts of
     * every entry before it.
     */
    protected List<AdapterEntry> entries = new ArrayList<>();
    /**
     * Last combined id handed out; it is incremented before use, so generated ids start at 1 and
     * never repeat across children.
     */
    private long nextItemId = 0;
    /**
     * Last combined view type handed out; the first one generated is 1.
     */
    private int nextViewType = 0;

    public void addAdapter(RecyclerView.Adapter adapter) {
        addAdapter(this.entries.size(), adapter);
    }

    /**
     * Inserting at index moves every later child's items down by this adapter's count, and the
     * observer is registered only once its entry is in the list.
     */
    public void addAdapter(int index, RecyclerView.Adapter adapter) {
        ChildObserver observer = new ChildObserver(adapter);
        this.entries.add(index, new AdapterEntry(adapter, observer));
        adapter.registerAdapterDataObserver(observer);
    }

    /**
     * With child counts 3 and 2, position 4 is not below the first end of 3, so the offset becomes
     * 3; it is below the next end of 5, giving local position 1 in the second child. Returns null
     * at or past the total count.
     */
    public GroupPosition findGroupPosition(int position) {
        int offset = 0;
        int count = this.entries.size();
        for (int i = 0; i < count; i++) {
            AdapterEntry entry = this.entries.get(i);
            int end = entry.adapter.getItemCount() + offset;
            if (position < end) {
                return new GroupPosition(entry, position - offset);
            }
            offset = end;
        }
        return null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        for (AdapterEntry entry : this.entries) {
            // The combined type is a key in one child's map; -1 means that child never recorded
            // it, and null is returned if none did.
            int localViewType = entry.viewTypes.get(viewType, -1);
            if (localViewType >= 0) {
                return entry.adapter.onCreateViewHolder(parent, localViewType);
            }
        }
        return null;
    }

    public int getAdapterOffset(RecyclerView.Adapter adapter) {
        int offset = 0;
        int count = this.entries.size();
        for (int i = 0; i < count; i++) {
            RecyclerView.Adapter current = this.entries.get(i).adapter;
            // A matching adapter with no items is passed over, so -1 results both for an absent
            // adapter and for an empty one.
            if (current.equals(adapter) && current.getItemCount() > 0) {
                return offset;
            }
            offset += current.getItemCount();
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GroupPosition group = findGroupPosition(position);
        group.getAdapter().onBindViewHolder(holder, group.localPosition);
    }

    @Override
    public int getItemViewType(int position) {
        GroupPosition group = findGroupPosition(position);
        int localViewType = group.getAdapter().getItemViewType(group.localPosition);
        // Only this child's map is searched, so two children using the same local type get
        // different combined types.
        int globalIndex = group.getViewTypes().indexOfValue(localViewType);
        if (globalIndex >= 0) {
            return group.getViewTypes().keyAt(globalIndex);
        }
        // On the first sighting of a local type with the counter at 0, the type becomes combined
        // type 1, which onCreateViewHolder later maps back.
        this.nextViewType++;
        group.getViewTypes().append(this.nextViewType, localViewType);
        return this.nextViewType;
    }

    @Override
    public long getItemId(int position) {
        GroupPosition group = findGroupPosition(position);
        long localItemId = group.getAdapter().getItemId(group.localPosition);
        // A child id of -1, RecyclerView's NO_ID, is returned unmapped.
        if (-1 == localItemId) {
            return localItemId;
        }
        // Ids are kept per child, so equal local ids from two children get different combined ids;
        // an unknown id defaults to -1, which triggers allocation.
        long globalItemId = group.entry.itemIds.get(localItemId, Long.valueOf(-1));
        if (-1 == globalItemId) {
            this.nextItemId++;
            globalItemId = this.nextItemId;
            group.entry.itemIds.put(localItemId, Long.valueOf(globalItemId));
        }
        return globalItemId;
    }

    @Override
    public int getItemCount() {
        int size = 0;
        for (AdapterEntry entry : this.entries) {
            size += entry.adapter.getItemCount();
        }
        return size;
    }

    public static class GroupPosition {
        public final AdapterEntry entry;
        public final int localPosition;

        public GroupPosition(AdapterEntry entry, int localPosition) {
            this.entry = entry;
            this.localPosition = localPosition;
        }

        public RecyclerView.Adapter getAdapter() {
            return this.entry.adapter;
        }

        SparseIntArray getViewTypes() {
            return this.entry.viewTypes;
        }
    }

    public static class AdapterEntry {
        public final RecyclerView.Adapter adapter;
        // Child item id -> id unique across all children.
        public LongSparseArray<Long> itemIds = new LongSparseArray<>();
        public ChildObserver observer;
        // Combined view type -> child adapter's view type.
        public SparseIntArray viewTypes = new SparseIntArray();

        public AdapterEntry(RecyclerView.Adapter adapter, ChildObserver observer) {
            this.adapter = adapter;
            this.observer = observer;
        }
    }

    private class ChildObserver extends RecyclerView.AdapterDataObserver {
        private RecyclerView.Adapter adapter;

        ChildObserver(RecyclerView.Adapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onChanged() {
            CompositeAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            // Shifts the child's range by the total item count of the children before it.
            int offset = CompositeAdapter.this.getAdapterOffset(this.adapter);
            CompositeAdapter.this.notifyItemRangeChanged(offset + positionStart, itemCount);
        }
    }
}
