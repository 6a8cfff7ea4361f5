/*
 * Maps each of the five FirstLaunchController.State constants to a case number from 1 to 5 through
 * its ordinal, filled once when the class is initialized.
 */
package net.daldetra.android.controller;

import kotlin.Metadata;

// Ordinal lookup table for switches over FirstLaunchController.State.
public final class FirstLaunchControllerMap {
    /**
     * The array is sized from values(), so every ordinal has a slot, and a State with no
     * assignment below reads as 0.
     */
    public static final int[] $SwitchMap$net$daldetra$android$controller$FirstLaunchController$State = new int[FirstLaunchController.State.values().length];

    static {
        $SwitchMap$net$daldetra$android$controller$FirstLaunchController$State[FirstLaunchController.State.GettingLocation.ordinal()] = 1;
        $SwitchMap$net$daldetra$android$controller$FirstLaunchController$State[FirstLaunchController.State.LocationError.ordinal()] = 2;
        $SwitchMap$net$daldetra$android$controller$FirstLaunchController$State[FirstLaunchController.State.SyncingArea.ordinal()] = 3;
        $SwitchMap$net$daldetra$android$controller$FirstLaunchController$State[FirstLaunchController.State.UpdatingAreas.ordinal()] = 4;
        $SwitchMap$net$daldetra$android$controller$FirstLaunchController$State[FirstLaunchController.State.SyncComplete.ordinal()] = 5;
    }
}
