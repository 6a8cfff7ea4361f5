/*
 * Only declares the stages of the first launch, from getting the location to the completed sync.
 */
package net.daldetra.android.controller

class FirstLaunchController {
    enum class State { GettingLocation, LocationError, SyncingArea, UpdatingAreas, SyncComplete }
}
