/*
 * Holds the map's visible bounds and its current selection, and carries them across a Bundle.
 * saveToBundle writes the three fields under fixed keys, and fromBundle reads them back into a
 * fresh instance. Absent or unreadable values come back as defaults instead of throwing.
 */
package net.daldetra.android.map

import android.os.Bundle

import com.google.android.gms.maps.model.LatLngBounds

import net.daldetra.aputils.log.Logger

class MapState {
    var latLngBounds: LatLngBounds? = null
    var selectionType: SelectionType = SelectionType.None
    var selectedIds: ArrayList<String> = ArrayList()

    /**
     * Bounds are written only when set, so a null bounds value is simply absent on restore. The
     * selection type is stored by enum name.
     */
    fun saveToBundle(bundle: Bundle) {
        latLngBounds?.let {
            bundle.putParcelable(LAT_LNG_BOUNDS_KEY, it)
        }
        bundle.putString(SELECTION_TYPE_KEY, selectionType.name)
        bundle.putStringArrayList(SELECTED_IDS_KEY, selectedIds)
    }

    enum class SelectionType {
        None,
        Trail,
        Gem,
        Photo,
        Symbol,
    }

    companion object {
        private const val LAT_LNG_BOUNDS_KEY = "MapState.LAT_LNG_BOUNDS_KEY"
        private const val SELECTION_TYPE_KEY = "MapState.SELECTION_TYPE_KEY"
        private const val SELECTED_IDS_KEY = "MapState.SELECTED_IDS_KEY"

        /**
         * Never throws: any failure is logged, and the instance built so far is returned. Bounds
         * and selection type are assigned only after both reads succeed.
         */
        fun fromBundle(bundle: Bundle): MapState {
            val mapState = MapState()
            try {
                val bounds: LatLngBounds? = bundle.getParcelable(LAT_LNG_BOUNDS_KEY)
                // An unknown stored name, for example "Route", makes valueOf throw. The inner
                // catch turns that into null, and the elvis falls back to None.
                val selectionType: SelectionType = bundle.getString(SELECTION_TYPE_KEY)?.let { selectionTypeString ->
                    try {
                        SelectionType.valueOf(selectionTypeString)
                    } catch (e: Exception) {
                        null
                    }
                } ?: SelectionType.None
                mapState.latLngBounds = bounds
                mapState.selectionType = selectionType
                // A missing id list becomes an empty list, so selectedIds is never null.
                mapState.selectedIds = bundle.getStringArrayList(SELECTED_IDS_KEY) ?: ArrayList<String>()
            } catch (e: Exception) {
                Logger.error(e, "Error getting map state from bundle")
            }
            return mapState
        }
    }
}
