/*
 * Models an area built from a property map. Its nested enum gives each download-lifecycle state
 * its own bit, and the companion gives the directory where areas are stored.
 */
package com.fenvelio.android.localsearch

import net.brarafen.persistence.PersistentObjectFactory
import java.io.File
import java.util.EnumSet

class AreaModel(props: Map<String, Any?>) : LocalSearchModel(props) {

    var state: EnumSet<AreaState>? = null
        private set

    enum class AreaState (
            val value: Int
    ) {
        AreaStateNotDownloaded(1),//0b00000001
        AreaStateDownloading(1 shl 1),//0b00000010
        AreaStateInstalling(1 shl 2),//0b00000100
        AreaStateDownloaded(1 shl 3),//0b00001000
        AreaStateDownloadErrored(1 shl 4),//0b00010000
        AreaStateRemoving(1 shl 5),//0b00100000
        AreaStateUpdateAvailable(1 shl 6),//0b01000000
        AreaStateUpdating(1 shl 7); // 0b10000000

        /**
         * Collects every state whose bit is set in statesValue, in declaration order. For example,
         * 9 (bits 1 and 8) yields AreaStateNotDownloaded and AreaStateDownloaded, and 0 yields an
         * empty list.
         */
        fun parseStates(statesValue: Int): List<AreaState> {
            val areaStates = mutableListOf<AreaState>()
            for (state in AreaState.values()) {
                if ((state.value and statesValue) != 0) {
                    areaStates.add(state)
                }
            }
            return areaStates
        }
    }

    companion object {
        private const val serialVersionUID = -589381607112533502L

        private val directoryName: String = "areas"

        /**
         * Only builds the path under the factory's private assets directory; it does not create
         * the directory.
         */
        fun areaStorageDir(): File {
            return File(PersistentObjectFactory.getPrivateAssetsDir(), directoryName)
        }
    }
}
