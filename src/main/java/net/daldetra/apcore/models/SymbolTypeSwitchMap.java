/*
 * Three lookup tables, each turning a SymbolType constant into a case number by reading the slot
 * at the constant's ordinal. All three are built with the same length, and the static block fills
 * them with the same twenty pairs, so at present any listed constant gives the same number from
 * each table. They are separate arrays, so writing into one leaves the others unchanged.
 */
package net.daldetra.apcore.models;

/** Maps SymbolType ordinals to switch case indices. */
public final class SymbolTypeSwitchMap {
    /**
     * Length is taken from SymbolType.values() when the class initializes, so every constant has a
     * slot; a constant that the block below does not list keeps the default 0, which matches none
     * of the numbers 1 to 20.
     */
    public static final int[] $SwitchMap$net$daldetra$apcore$models$SymbolType = new int[SymbolType.values().length];
    /**
     * This is its own array, not a view of the one above; the static block fills its contents
     * separately.
     */
    public static final int[] $SwitchMap$net$daldetra$apcore$models$SymbolType$ = new int[SymbolType.values().length];
    /**
     * Third separate table of the same length; the trailing dollar signs are the only difference
     * in its name.
     */
    public static final int[] $SwitchMap$net$daldetra$apcore$models$SymbolType$$ = new int[SymbolType.values().length];
    static {
        // Field initializers above run first in textual order, so the arrays exist before these
        // writes. Each number is the entry's place in this list, not its ordinal: unknown gets 1
        // and poi gets 20 whatever ordinals the enum gives them.
        $SwitchMap$net$daldetra$apcore$models$SymbolType[SymbolType.unknown.ordinal()] = 1;
        $SwitchMap$net$daldetra$apcore$models$SymbolType[SymbolType.parking.ordinal()] = 2;
        $SwitchMap$net$daldetra$apcore$models$SymbolType[SymbolType.viewpoint.ordinal()] = 3;
        $SwitchMap$net$daldetra$apcore$models$SymbolType[SymbolType.waterfall.ordinal()] = 4;
        $SwitchMap$net$daldetra$apcore$models$SymbolType[SymbolType.hazard.ordinal()] = 5;
        $SwitchMap$net$daldetra$apcore$models$SymbolType[SymbolType.info.ordinal()] = 6;
        $SwitchMap$net$daldetra$apcore$models$SymbolType[SymbolType.camping.ordinal()] = 7;
        $SwitchMap$net$daldetra$apcore$models$SymbolType[SymbolType.waterSource.ordinal()] = 8;
        $SwitchMap$net$daldetra$apcore$models$SymbolType[SymbolType.picnic.ordinal()] = 9;
        $SwitchMap$net$daldetra$apcore$models$SymbolType[SymbolType.swimming.ordinal()] = 10;
        $SwitchMap$net$daldetra$apcore$models$SymbolType[SymbolType.hut.ordinal()] = 11;
        $SwitchMap$net$daldetra$apcore$models$SymbolType[SymbolType.peak.ordinal()] = 12;
        $SwitchMap$net$daldetra$apcore$models$SymbolType[SymbolType.shuttle.ordinal()] = 13;
        $SwitchMap$net$daldetra$apcore$models$SymbolType[SymbolType.shelter.ordinal()] = 14;
        $SwitchMap$net$daldetra$apcore$models$SymbolType[SymbolType.hotspring.ordinal()] = 15;
        $SwitchMap$net$daldetra$apcore$models$SymbolType[SymbolType.fishing.ordinal()] = 16;
        $SwitchMap$net$daldetra$apcore$models$SymbolType[SymbolType.campingDriveable.ordinal()] = 17;
        $SwitchMap$net$daldetra$apcore$models$SymbolType[SymbolType.visitorCenter.ordinal()] = 18;
        $SwitchMap$net$daldetra$apcore$models$SymbolType[SymbolType.restroom.ordinal()] = 19;
        // poi closes the first table at 20, the highest number any of the three tables holds.
        $SwitchMap$net$daldetra$apcore$models$SymbolType[SymbolType.poi.ordinal()] = 20;

        // Second table, written with exactly the same pairs as the first: for example parking maps
        // to 2 in both and hazard to 5.
        $SwitchMap$net$daldetra$apcore$models$SymbolType$[SymbolType.unknown.ordinal()] = 1;
        $SwitchMap$net$daldetra$apcore$models$SymbolType$[SymbolType.parking.ordinal()] = 2;
        $SwitchMap$net$daldetra$apcore$models$SymbolType$[SymbolType.viewpoint.ordinal()] = 3;
        $SwitchMap$net$daldetra$apcore$models$SymbolType$[SymbolType.waterfall.ordinal()] = 4;
        $SwitchMap$net$daldetra$apcore$models$SymbolType$[SymbolType.hazard.ordinal()] = 5;
        $SwitchMap$net$daldetra$apcore$models$SymbolType$[SymbolType.info.ordinal()] = 6;
        $SwitchMap$net$daldetra$apcore$models$SymbolType$[SymbolType.camping.ordinal()] = 7;
        $SwitchMap$net$daldetra$apcore$models$SymbolType$[SymbolType.waterSource.ordinal()] = 8;
        $SwitchMap$net$daldetra$apcore$models$SymbolType$[SymbolType.picnic.ordinal()] = 9;
        $SwitchMap$net$daldetra$apcore$models$SymbolType$[SymbolType.swimming.ordinal()] = 10;
        $SwitchMap$net$daldetra$apcore$models$SymbolType$[SymbolType.hut.ordinal()] = 11;
        $SwitchMap$net$daldetra$apcore$models$SymbolType$[SymbolType.peak.ordinal()] = 12;
        $SwitchMap$net$daldetra$apcore$models$SymbolType$[SymbolType.shuttle.ordinal()] = 13;
        $SwitchMap$net$daldetra$apcore$models$SymbolType$[SymbolType.shelter.ordinal()] = 14;
        $SwitchMap$net$daldetra$apcore$models$SymbolType$[SymbolType.hotspring.ordinal()] = 15;
        $SwitchMap$net$daldetra$apcore$models$SymbolType$[SymbolType.fishing.ordinal()] = 16;
        $SwitchMap$net$daldetra$apcore$models$SymbolType$[SymbolType.campingDriveable.ordinal()] = 17;
        $SwitchMap$net$daldetra$apcore$models$SymbolType$[SymbolType.visitorCenter.ordinal()] = 18;
        $SwitchMap$net$daldetra$apcore$models$SymbolType$[SymbolType.restroom.ordinal()] = 19;
        $SwitchMap$net$daldetra$apcore$models$SymbolType$[SymbolType.poi.ordinal()] = 20;

        // Third table repeats the same twenty pairs, so a lookup of hotspring yields 15 here as in
        // the other two.
        $SwitchMap$net$daldetra$apcore$models$SymbolType$$[SymbolType.unknown.ordinal()] = 1;
        $SwitchMap$net$daldetra$apcore$models$SymbolType$$[SymbolType.parking.ordinal()] = 2;
        $SwitchMap$net$daldetra$apcore$models$SymbolType$$[SymbolType.viewpoint.ordinal()] = 3;
        $SwitchMap$net$daldetra$apcore$models$SymbolType$$[SymbolType.waterfall.ordinal()] = 4;
        $SwitchMap$net$daldetra$apcore$models$SymbolType$$[SymbolType.hazard.ordinal()] = 5;
        $SwitchMap$net$daldetra$apcore$models$SymbolType$$[SymbolType.info.ordinal()] = 6;
        $SwitchMap$net$daldetra$apcore$models$SymbolType$$[SymbolType.camping.ordinal()] = 7;
        $SwitchMap$net$daldetra$apcore$models$SymbolType$$[SymbolType.waterSource.ordinal()] = 8;
        $SwitchMap$net$daldetra$apcore$models$SymbolType$$[SymbolType.picnic.ordinal()] = 9;
        $SwitchMap$net$daldetra$apcore$models$SymbolType$$[SymbolType.swimming.ordinal()] = 10;
        $SwitchMap$net$daldetra$apcore$models$SymbolType$$[SymbolType.hut.ordinal()] = 11;
        $SwitchMap$net$daldetra$apcore$models$SymbolType$$[SymbolType.peak.ordinal()] = 12;
        $SwitchMap$net$daldetra$apcore$models$SymbolType$$[SymbolType.shuttle.ordinal()] = 13;
        $SwitchMap$net$daldetra$apcore$models$SymbolType$$[SymbolType.shelter.ordinal()] = 14;
        $SwitchMap$net$daldetra$apcore$models$SymbolType$$[SymbolType.hotspring.ordinal()] = 15;
        $SwitchMap$net$daldetra$apcore$models$SymbolType$$[SymbolType.fishing.ordinal()] = 16;
        $SwitchMap$net$daldetra$apcore$models$SymbolType$$[SymbolType.campingDriveable.ordinal()] = 17;
        $SwitchMap$net$daldetra$apcore$models$SymbolType$$[SymbolType.visitorCenter.ordinal()] = 18;
        $SwitchMap$net$daldetra$apcore$models$SymbolType$$[SymbolType.restroom.ordinal()] = 19;
        // After this last write, each constant listed in the block holds a distinct value from 1
        // to 20 in each of the three tables.
        $SwitchMap$net$daldetra$apcore$models$SymbolType$$[SymbolType.poi.ordinal()] = 20;
    }
}
