package net.daldetra.apcore

class PinnedTrailEvent(val trailId: Int?)
