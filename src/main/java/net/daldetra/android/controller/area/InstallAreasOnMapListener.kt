package net.daldetra.android.controller.area

/**
 * A listener for install-areas-on-map events

 */
interface InstallAreasOnMapListener {
    /**
     * Show all areas.
     */
    fun allAreas()

    /**
     * Goto a specific area on map
     */
    fun gotoArea(id: Int)

    fun close()
}
