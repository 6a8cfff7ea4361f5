package net.daldetra.android.controller.trail;

/** Maps NearbyAdapter view type ordinals to switch case indices. */
public final class NearbyTrailViewTypeSwitchMap {
    /**
     * One slot per ViewType constant, indexed by ordinal(). The case numbers come from the list
     * below, not from the ordinals themselves, and run 1 to 4.
     */
    public static final int[] $SwitchMap$net$daldetra$android$controller$trail$NearbyTrailConditionsController$NearbyAdapter$ViewType = new int[NearbyTrailConditionsController.NearbyAdapter.ViewType.values().length];
    static {
        // 0 is never assigned, so a ViewType constant added without an entry here reads as 0 and
        // matches none of these cases.
        $SwitchMap$net$daldetra$android$controller$trail$NearbyTrailConditionsController$NearbyAdapter$ViewType[NearbyTrailConditionsController.NearbyAdapter.ViewType.ListHeader.ordinal()] = 1;
        $SwitchMap$net$daldetra$android$controller$trail$NearbyTrailConditionsController$NearbyAdapter$ViewType[NearbyTrailConditionsController.NearbyAdapter.ViewType.SectionHeader.ordinal()] = 2;
        $SwitchMap$net$daldetra$android$controller$trail$NearbyTrailConditionsController$NearbyAdapter$ViewType[NearbyTrailConditionsController.NearbyAdapter.ViewType.Row.ordinal()] = 3;
        $SwitchMap$net$daldetra$android$controller$trail$NearbyTrailConditionsController$NearbyAdapter$ViewType[NearbyTrailConditionsController.NearbyAdapter.ViewType.Footer.ordinal()] = 4;
    }
}
