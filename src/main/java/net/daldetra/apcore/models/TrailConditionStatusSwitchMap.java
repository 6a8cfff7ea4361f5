/*
 * Three lookup tables, each turning a TrailConditionStatus constant into a case number through the
 * slot at its ordinal. All three are filled with the same four pairs, and any constant not listed
 * keeps 0.
 */
package net.daldetra.apcore.models;

/** Maps TrailConditionStatus ordinals to switch case indices. */
public final class TrailConditionStatusSwitchMap {
    /**
     * Sized by values() at class initialization, so each constant's ordinal is a valid index.
     */
    public static final int[] $SwitchMap$net$daldetra$apcore$models$TrailConditionStatus = new int[TrailConditionStatus.values().length];
    public static final int[] $SwitchMap$net$daldetra$apcore$models$TrailConditionStatus$ = new int[TrailConditionStatus.values().length];
    public static final int[] $SwitchMap$net$daldetra$apcore$models$TrailConditionStatus$$ = new int[TrailConditionStatus.values().length];
    static {
        // Numbering follows this list, whatever ordinals the constants have: Green 1, Red 2,
        // Yellow 3, Unknown 4, so Red comes before Yellow here.
        $SwitchMap$net$daldetra$apcore$models$TrailConditionStatus[TrailConditionStatus.Green.ordinal()] = 1;
        $SwitchMap$net$daldetra$apcore$models$TrailConditionStatus[TrailConditionStatus.Red.ordinal()] = 2;
        $SwitchMap$net$daldetra$apcore$models$TrailConditionStatus[TrailConditionStatus.Yellow.ordinal()] = 3;
        $SwitchMap$net$daldetra$apcore$models$TrailConditionStatus[TrailConditionStatus.Unknown.ordinal()] = 4;

        // Second table is a separate array with the same pairs, so Yellow yields 3 from either
        // one.
        $SwitchMap$net$daldetra$apcore$models$TrailConditionStatus$[TrailConditionStatus.Green.ordinal()] = 1;
        $SwitchMap$net$daldetra$apcore$models$TrailConditionStatus$[TrailConditionStatus.Red.ordinal()] = 2;
        $SwitchMap$net$daldetra$apcore$models$TrailConditionStatus$[TrailConditionStatus.Yellow.ordinal()] = 3;
        $SwitchMap$net$daldetra$apcore$models$TrailConditionStatus$[TrailConditionStatus.Unknown.ordinal()] = 4;

        // Third table holds the same four pairs again; Unknown yields 4 here as well.
        $SwitchMap$net$daldetra$apcore$models$TrailConditionStatus$$[TrailConditionStatus.Green.ordinal()] = 1;
        $SwitchMap$net$daldetra$apcore$models$TrailConditionStatus$$[TrailConditionStatus.Red.ordinal()] = 2;
        $SwitchMap$net$daldetra$apcore$models$TrailConditionStatus$$[TrailConditionStatus.Yellow.ordinal()] = 3;
        $SwitchMap$net$daldetra$apcore$models$TrailConditionStatus$$[TrailConditionStatus.Unknown.ordinal()] = 4;
    }
}
