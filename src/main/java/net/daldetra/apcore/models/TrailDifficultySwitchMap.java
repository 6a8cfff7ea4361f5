/*
 * Seven lookup tables. Six turn a TrailDifficulty constant into a case number by reading the slot
 * at its ordinal, and one does the same for the Sport enum imported from another package. The
 * static block fills the six difficulty tables, which are separate arrays, with identical pairs,
 * numbering green through missing as 1 to 7, so each table gives the same number for a given
 * constant. Sport is mapped on its own, Bike through Ski as 1 to 4.
 */
package net.daldetra.apcore.models;

import net.daldetra.aputils.Sport;

/** Maps TrailDifficulty and Sport ordinals to switch case indices. */
public final class TrailDifficultySwitchMap {
    /**
     * Each difficulty table is sized by TrailDifficulty.values() when the class initializes, so a
     * constant not listed below has a slot holding 0, outside the range 1 to 7.
     */
    public static final int[] $SwitchMap$net$daldetra$apcore$models$TrailDifficulty = new int[TrailDifficulty.values().length];
    /**
     * This array is separate from the one above but holds identical contents after initialization;
     * the dollar-sign suffix is the only difference in name.
     */
    public static final int[] $SwitchMap$net$daldetra$apcore$models$TrailDifficulty$ = new int[TrailDifficulty.values().length];
    public static final int[] $SwitchMap$net$daldetra$apcore$models$TrailDifficulty$$ = new int[TrailDifficulty.values().length];
    public static final int[] $SwitchMap$net$daldetra$apcore$models$TrailDifficulty$$$ = new int[TrailDifficulty.values().length];
    public static final int[] $SwitchMap$net$daldetra$apcore$models$TrailDifficulty$$$$ = new int[TrailDifficulty.values().length];
    /**
     * Sixth and last difficulty table; like the others it gets its seven entries in the static
     * block.
     */
    public static final int[] $SwitchMap$net$daldetra$apcore$models$TrailDifficulty$$$$$ = new int[TrailDifficulty.values().length];
    /**
     * Sized by Sport.values(), so its length depends only on how many Sport constants exist, not
     * on TrailDifficulty.
     */
    public static final int[] $SwitchMap$net$daldetra$aputils$Sport = new int[Sport.values().length];
    static {
        // Field initializers run before this block in textual order, so all seven arrays exist
        // when it writes. The numbers follow this list's order rather than the ordinals: green
        // gets 1 and missing gets 7 whatever their ordinals are.
        $SwitchMap$net$daldetra$apcore$models$TrailDifficulty[TrailDifficulty.green.ordinal()] = 1;
        $SwitchMap$net$daldetra$apcore$models$TrailDifficulty[TrailDifficulty.greenBlue.ordinal()] = 2;
        $SwitchMap$net$daldetra$apcore$models$TrailDifficulty[TrailDifficulty.blue.ordinal()] = 3;
        $SwitchMap$net$daldetra$apcore$models$TrailDifficulty[TrailDifficulty.blueBlack.ordinal()] = 4;
        $SwitchMap$net$daldetra$apcore$models$TrailDifficulty[TrailDifficulty.black.ordinal()] = 5;
        $SwitchMap$net$daldetra$apcore$models$TrailDifficulty[TrailDifficulty.dblack.ordinal()] = 6;
        // missing takes the last number, 7, in every difficulty table.
        $SwitchMap$net$daldetra$apcore$models$TrailDifficulty[TrailDifficulty.missing.ordinal()] = 7;

        // Second table repeats the first exactly: blue maps to 3 here too.
        $SwitchMap$net$daldetra$apcore$models$TrailDifficulty$[TrailDifficulty.green.ordinal()] = 1;
        $SwitchMap$net$daldetra$apcore$models$TrailDifficulty$[TrailDifficulty.greenBlue.ordinal()] = 2;
        $SwitchMap$net$daldetra$apcore$models$TrailDifficulty$[TrailDifficulty.blue.ordinal()] = 3;
        $SwitchMap$net$daldetra$apcore$models$TrailDifficulty$[TrailDifficulty.blueBlack.ordinal()] = 4;
        $SwitchMap$net$daldetra$apcore$models$TrailDifficulty$[TrailDifficulty.black.ordinal()] = 5;
        $SwitchMap$net$daldetra$apcore$models$TrailDifficulty$[TrailDifficulty.dblack.ordinal()] = 6;
        $SwitchMap$net$daldetra$apcore$models$TrailDifficulty$[TrailDifficulty.missing.ordinal()] = 7;

        // Third table holds the same seven pairs; blueBlack yields 4.
        $SwitchMap$net$daldetra$apcore$models$TrailDifficulty$$[TrailDifficulty.green.ordinal()] = 1;
        $SwitchMap$net$daldetra$apcore$models$TrailDifficulty$$[TrailDifficulty.greenBlue.ordinal()] = 2;
        $SwitchMap$net$daldetra$apcore$models$TrailDifficulty$$[TrailDifficulty.blue.ordinal()] = 3;
        $SwitchMap$net$daldetra$apcore$models$TrailDifficulty$$[TrailDifficulty.blueBlack.ordinal()] = 4;
        $SwitchMap$net$daldetra$apcore$models$TrailDifficulty$$[TrailDifficulty.black.ordinal()] = 5;
        $SwitchMap$net$daldetra$apcore$models$TrailDifficulty$$[TrailDifficulty.dblack.ordinal()] = 6;
        $SwitchMap$net$daldetra$apcore$models$TrailDifficulty$$[TrailDifficulty.missing.ordinal()] = 7;

        // Fourth table holds the same pairs; black yields 5.
        $SwitchMap$net$daldetra$apcore$models$TrailDifficulty$$$[TrailDifficulty.green.ordinal()] = 1;
        $SwitchMap$net$daldetra$apcore$models$TrailDifficulty$$$[TrailDifficulty.greenBlue.ordinal()] = 2;
        $SwitchMap$net$daldetra$apcore$models$TrailDifficulty$$$[TrailDifficulty.blue.ordinal()] = 3;
        $SwitchMap$net$daldetra$apcore$models$TrailDifficulty$$$[TrailDifficulty.blueBlack.ordinal()] = 4;
        $SwitchMap$net$daldetra$apcore$models$TrailDifficulty$$$[TrailDifficulty.black.ordinal()] = 5;
        $SwitchMap$net$daldetra$apcore$models$TrailDifficulty$$$[TrailDifficulty.dblack.ordinal()] = 6;
        $SwitchMap$net$daldetra$apcore$models$TrailDifficulty$$$[TrailDifficulty.missing.ordinal()] = 7;

        // Fifth table holds the same pairs; dblack yields 6.
        $SwitchMap$net$daldetra$apcore$models$TrailDifficulty$$$$[TrailDifficulty.green.ordinal()] = 1;
        $SwitchMap$net$daldetra$apcore$models$TrailDifficulty$$$$[TrailDifficulty.greenBlue.ordinal()] = 2;
        $SwitchMap$net$daldetra$apcore$models$TrailDifficulty$$$$[TrailDifficulty.blue.ordinal()] = 3;
        $SwitchMap$net$daldetra$apcore$models$TrailDifficulty$$$$[TrailDifficulty.blueBlack.ordinal()] = 4;
        $SwitchMap$net$daldetra$apcore$models$TrailDifficulty$$$$[TrailDifficulty.black.ordinal()] = 5;
        $SwitchMap$net$daldetra$apcore$models$TrailDifficulty$$$$[TrailDifficulty.dblack.ordinal()] = 6;
        $SwitchMap$net$daldetra$apcore$models$TrailDifficulty$$$$[TrailDifficulty.missing.ordinal()] = 7;

        // Sixth table holds the same pairs; greenBlue yields 2, as in all the others.
        $SwitchMap$net$daldetra$apcore$models$TrailDifficulty$$$$$[TrailDifficulty.green.ordinal()] = 1;
        $SwitchMap$net$daldetra$apcore$models$TrailDifficulty$$$$$[TrailDifficulty.greenBlue.ordinal()] = 2;
        $SwitchMap$net$daldetra$apcore$models$TrailDifficulty$$$$$[TrailDifficulty.blue.ordinal()] = 3;
        $SwitchMap$net$daldetra$apcore$models$TrailDifficulty$$$$$[TrailDifficulty.blueBlack.ordinal()] = 4;
        $SwitchMap$net$daldetra$apcore$models$TrailDifficulty$$$$$[TrailDifficulty.black.ordinal()] = 5;
        $SwitchMap$net$daldetra$apcore$models$TrailDifficulty$$$$$[TrailDifficulty.dblack.ordinal()] = 6;
        $SwitchMap$net$daldetra$apcore$models$TrailDifficulty$$$$$[TrailDifficulty.missing.ordinal()] = 7;

        // Sport numbers restart at 1 because this is a separate table: Bike 1, Hike 2, Run 3, Ski
        // 4. Hike reads 2 here, while 2 in a difficulty table means greenBlue.
        $SwitchMap$net$daldetra$aputils$Sport[Sport.Bike.ordinal()] = 1;
        $SwitchMap$net$daldetra$aputils$Sport[Sport.Hike.ordinal()] = 2;
        $SwitchMap$net$daldetra$aputils$Sport[Sport.Run.ordinal()] = 3;
        $SwitchMap$net$daldetra$aputils$Sport[Sport.Ski.ordinal()] = 4;
    }
}
