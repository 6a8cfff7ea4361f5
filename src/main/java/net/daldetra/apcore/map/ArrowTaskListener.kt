package net.daldetra.apcore.map

/**
 * ArrowManager posts its marker changes to the UI thread itself.
 */
interface ArrowTaskListener {
    /**
     * We have updated points that should be displayed
     */
    fun arrowsUpdated(arrows: List<ArrowData>)
}
