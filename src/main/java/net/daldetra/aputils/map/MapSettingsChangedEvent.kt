/*
 * Empty class with no fields or members; only its type carries meaning.
 */
package net.daldetra.aputils.map

class MapSettingsChangedEvent
