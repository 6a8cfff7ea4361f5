/*
 * Gives the three GPSAvailableResult constants the case numbers 1 to 3 by ordinal, so a switch can
 * branch on fixed numbers whatever the enum's declaration order.
 */
package net.daldetra.android.activity;

import kotlin.Metadata;

// Ordinal lookup table for switches over SplashActivity.GPSAvailableResult.
public final class SplashActivityMap {
    /**
     * Any slot not set below stays 0.
     */
    public static final int[] $SwitchMap$net$daldetra$android$activity$SplashActivity$GPSAvailableResult = new int[SplashActivity.GPSAvailableResult.values().length];

    static {
        $SwitchMap$net$daldetra$android$activity$SplashActivity$GPSAvailableResult[SplashActivity.GPSAvailableResult.AllGood.ordinal()] = 1;
        $SwitchMap$net$daldetra$android$activity$SplashActivity$GPSAvailableResult[SplashActivity.GPSAvailableResult.DialogShown.ordinal()] = 2;
        $SwitchMap$net$daldetra$android$activity$SplashActivity$GPSAvailableResult[SplashActivity.GPSAvailableResult.NotSupported.ordinal()] = 3;
    }
}
