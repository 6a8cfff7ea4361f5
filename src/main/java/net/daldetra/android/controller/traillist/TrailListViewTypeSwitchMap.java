/*
 * Lookup table turning a TrailListAdapter.ViewType constant into a case number by reading the slot
 * at its ordinal: Header gives 1 and Row gives 2.
 */
package net.daldetra.android.controller.traillist;

/** Maps TrailListAdapter view type ordinals to switch case indices. */
public final class TrailListViewTypeSwitchMap {
    /**
     * Slots for constants not set below keep Java's default 0.
     */
    public static final int[] $SwitchMap$net$daldetra$android$controller$traillist$TrailListAdapter$ViewType = new int[TrailListAdapter.ViewType.values().length];
    static {
        $SwitchMap$net$daldetra$android$controller$traillist$TrailListAdapter$ViewType[TrailListAdapter.ViewType.Header.ordinal()] = 1;
        $SwitchMap$net$daldetra$android$controller$traillist$TrailListAdapter$ViewType[TrailListAdapter.ViewType.Row.ordinal()] = 2;
    }
}
