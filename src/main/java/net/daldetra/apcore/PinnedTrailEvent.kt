package net.daldetra.apcore

/**
 * Posted when a trail is pinned (ride mode) or unpinned (null).
 */
class PinnedTrailEvent(val trailId: Int?)
