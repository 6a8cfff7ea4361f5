/*
 * The recorder's mode; HOME is the only value, and TrackRecorder starts in it and returns to it.
 */
package net.daldetra.apcore

enum class RideModeState {
    HOME
}
