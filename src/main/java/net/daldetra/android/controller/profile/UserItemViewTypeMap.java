/*
 * Gives BaseUserItemAdapter's Header, TrailRow and GemRow view types the case numbers 1, 2 and 3
 * by ordinal, so switches over a view type branch on those numbers.
 */
package net.daldetra.android.controller.profile;

import net.daldetra.android.controller.profile.base.BaseUserItemAdapter;

// Ordinal lookup table for switches over BaseUserItemAdapter.ViewType.
public final class UserItemViewTypeMap {
    /**
     * Its length follows ViewType.values(), so every constant has a slot.
     */
    public static final int[] $SwitchMap$net$daldetra$android$controller$profile$base$BaseUserItemAdapter$ViewType = new int[BaseUserItemAdapter.ViewType.values().length];

    static {
        $SwitchMap$net$daldetra$android$controller$profile$base$BaseUserItemAdapter$ViewType[BaseUserItemAdapter.ViewType.Header.ordinal()] = 1;
        $SwitchMap$net$daldetra$android$controller$profile$base$BaseUserItemAdapter$ViewType[BaseUserItemAdapter.ViewType.TrailRow.ordinal()] = 2;
        $SwitchMap$net$daldetra$android$controller$profile$base$BaseUserItemAdapter$ViewType[BaseUserItemAdapter.ViewType.GemRow.ordinal()] = 3;
    }
}
