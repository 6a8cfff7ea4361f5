/*
 * Converts a recorded track to a user track and carries over its title.
 */
package net.daldetra.apcore

import net.daldetra.apcore.models.Track
import net.daldetra.apcore.models.TrackRecord

object TrackRecordMapper {
    fun toTrack(record: TrackRecord): Track = record.convertToUserTrack().apply { title = record.title }
}
