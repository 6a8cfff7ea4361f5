/*
 * Chooses terrain or satellite imagery as the map's base layer.
 */
package net.daldetra.aputils.map

enum class MapBaseLayer {
    Terrain,
    Satellite
}
