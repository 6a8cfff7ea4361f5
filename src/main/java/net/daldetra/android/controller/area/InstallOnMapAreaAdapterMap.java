/*
 * Gives InstallOnMapAreaAdapter's Dialog, Header and Row view types the case numbers 1, 2 and 3,
 * indexed by ordinal.
 */
package net.daldetra.android.controller.area;

import kotlin.Metadata;

// Ordinal lookup table for switches over InstallOnMapAreaAdapter.ViewType.
public final class InstallOnMapAreaAdapterMap {
    /**
     * Slots not set in the static block stay 0.
     */
    public static final int[] $SwitchMap$net$daldetra$android$controller$area$InstallOnMapAreaAdapter$ViewType = new int[InstallOnMapAreaAdapter.ViewType.values().length];

    static {
        $SwitchMap$net$daldetra$android$controller$area$InstallOnMapAreaAdapter$ViewType[InstallOnMapAreaAdapter.ViewType.Dialog.ordinal()] = 1;
        $SwitchMap$net$daldetra$android$controller$area$InstallOnMapAreaAdapter$ViewType[InstallOnMapAreaAdapter.ViewType.Header.ordinal()] = 2;
        $SwitchMap$net$daldetra$android$controller$area$InstallOnMapAreaAdapter$ViewType[InstallOnMapAreaAdapter.ViewType.Row.ordinal()] = 3;
    }
}
