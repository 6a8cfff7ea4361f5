/*
 * Lookup table turning a GemDifficulty constant into a case number by reading the slot at its
 * ordinal, filled once during class initialization.
 */
package net.daldetra.apcore.models;

/** Maps GemDifficulty ordinals to switch case indices. */
public final class GemDifficultySwitchMap {
    /**
     * Length follows values(), so a constant added to GemDifficulty fits without an index error
     * and reads 0 until it is listed below.
     */
    public static final int[] $SwitchMap$net$daldetra$apcore$models$GemDifficulty = new int[GemDifficulty.values().length];
    static {
        // Numbers follow this list's order, 1 for OnTheRoad up to 7 for ExtendedOvernightHike, not
        // the ordinals themselves.
        $SwitchMap$net$daldetra$apcore$models$GemDifficulty[GemDifficulty.OnTheRoad.ordinal()] = 1;
        $SwitchMap$net$daldetra$apcore$models$GemDifficulty[GemDifficulty.ShortWalk.ordinal()] = 2;
        $SwitchMap$net$daldetra$apcore$models$GemDifficulty[GemDifficulty.LongWalk.ordinal()] = 3;
        $SwitchMap$net$daldetra$apcore$models$GemDifficulty[GemDifficulty.ShortHike.ordinal()] = 4;
        $SwitchMap$net$daldetra$apcore$models$GemDifficulty[GemDifficulty.HalfDayHike.ordinal()] = 5;
        $SwitchMap$net$daldetra$apcore$models$GemDifficulty[GemDifficulty.AllDayHike.ordinal()] = 6;
        $SwitchMap$net$daldetra$apcore$models$GemDifficulty[GemDifficulty.ExtendedOvernightHike.ordinal()] = 7;
    }
}
