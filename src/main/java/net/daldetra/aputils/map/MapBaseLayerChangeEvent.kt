package net.daldetra.aputils.map

/**
 * Posted when the user's map base layer setting changes.
 */
class MapBaseLayerChangeEvent
