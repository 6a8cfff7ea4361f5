package net.daldetra.apcore.map

import net.daldetra.apcore.models.Point

// A direction arrow on a trail point, rotated in degrees.
class ArrowData(val position: Point, val rotation: Double)
