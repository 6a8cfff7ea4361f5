/*
 * Lookup table turning a RecordingStatus constant into a case number by reading the slot at its
 * ordinal: Finished gives 1, Active 2, Paused 3.
 */
package net.daldetra.android.controller.track;

import net.daldetra.apcore.models.RecordingStatus;

/** Maps RecordingStatus ordinals to switch case indices. */
public final class RecordingStatusSwitchMap {
    /**
     * Sized from values(), so every constant has a slot, and any constant not set in the block
     * below reads Java's default 0.
     */
    public static final int[] $SwitchMap$net$daldetra$apcore$models$RecordingStatus = new int[RecordingStatus.values().length];
    static {
        $SwitchMap$net$daldetra$apcore$models$RecordingStatus[RecordingStatus.Finished.ordinal()] = 1;
        $SwitchMap$net$daldetra$apcore$models$RecordingStatus[RecordingStatus.Active.ordinal()] = 2;
        $SwitchMap$net$daldetra$apcore$models$RecordingStatus[RecordingStatus.Paused.ordinal()] = 3;
    }
}
