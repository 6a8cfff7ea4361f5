/*
 * Recording states whose code equals the constant name, which TrackRecord.status relies on.
 */
package net.daldetra.apcore.models

enum class RecordingStatus(val code: String) {
    Active("Active"),
    Paused("Paused"),
    Finished("Finished")
}
