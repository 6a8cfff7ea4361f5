package net.daldetra.apcore.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.Projection
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import io.realm.Realm
import io.realm.RealmResults
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.getDataRealm
import net.daldetra.apcore.map.base.MapItemManager
import net.daldetra.apcore.models.symbolType
import net.daldetra.apcore.models.toLatLng
import net.daldetra.apcore.models.Symbol
import net.daldetra.apcore.models.SymbolType
import net.daldetra.aputils.utils.convertDpToPixel

/**
 * Keeps one marker per symbol id in cache, and at most one of them is held as selectedMarker.
 */
class SymbolMapManager(context: Context, map:GoogleMap) : MapItemManager(context, map) {

    //Interface to pass selected symbols back to
    var selectionListener : SymbolSelectionListener? = null
    //Do not allow these to clear and reload too readily
    val cache:MarkerCache<String, Marker> = MarkerCache<String, Marker>()

    //Maintain a reference to the selected item so we can reload default icon and clear as it moves out of sight
    var selectedMarker:Marker? = null //can be null
    //and a reference to the database
    var realm:Realm? = null

    //Caller can specify it they want to init with the main point of interest selected
    var initialSelection:String? = null

    init {
        // Held for the manager's lifetime; getItem and getItems return null while it is null.
        this.realm = getDataRealm(AppSession.Session)
    }

    /**
     * Items are shown only at 14.0 or above; below that onCameraIdle clears them all.
     */
    fun getShowItems():Boolean {
        return this.map.cameraPosition.zoom >= 14.0f
    }

    override fun onCameraIdle() {
        //At tighter zoom levels show icons and allow for manipulation
        if(this.getShowItems()){
            val projection:Projection = this.map.projection
            val visibleArea:LatLngBounds = projection.visibleRegion.latLngBounds

            //Simple Case first, just find show any new ones not yet in view
            for(s:Symbol in this.getItems(visibleArea) ?: return) {

                //Skip if already present
                if (this.cache.containsKey(s.id))
                    continue

                //Skip symbols without an icon
                val icon = this.bitmapDescriptorForSymbol(s, false) ?: continue

                val options = MarkerOptions().position(s.toLatLng()).icon(icon).title(s.title)
                val m:Marker = this.map.addMarker(options)

                //Cache it
                this.cache.put(s.id, m)

                //Select if prompted to display selected on load
                if(this.initialSelection == s.id){
                    this.selectItem(m)
                    this.initialSelection = null
                }
            }
        }
        else{
            //Clear out items outside the viewport
            this.clearItems()
        }
    }

    //Revert selected item so it will no longer appear as selected and clean up
     fun unselectItem() {
        if(this.selectedMarker != null) {
            //Grab DB entry for this id
            val id:String = this.cache.getKey(selectedMarker!!) ?: return
            val s: Symbol = this.getItem(id) ?: return
            val icon: BitmapDescriptor? = this.bitmapDescriptorForSymbol(s, false)
             // With no normal icon the marker keeps its selected look, but the selection is still
             // dropped.
             if(icon != null) this.selectedMarker!!.setIcon(icon)
            this.selectedMarker = null
        }
    }

    //Mark an item selected
    fun selectItem(m:Marker) {
        //The symbol selected before goes back to its normal icon
        this.unselectItem()
        //Grab DB Entry
        val id:String = this.cache.getKey(m) ?: return
        val s: Symbol = this.getItem(id) ?: return

        val icon:BitmapDescriptor? = this.bitmapDescriptorForSymbol(s, true)
       if(icon != null) m.setIcon(icon)
        this.selectedMarker = m

        if(this.selectionListener != null){
            this.selectionListener!!.symbolSelected(s.id)
        }
    }

    /**
     * Returns null when the type has no icon for this state, and onCameraIdle then skips the
     * symbol. Only poi types are drawn from a vector at a size set here; the rest use the resource
     * as it is.
     */
    private fun bitmapDescriptorForSymbol(s:Symbol, selected:Boolean):BitmapDescriptor? {

        val symbolType = s.symbolType()
        val resId = if(selected) symbolType.selectedIconId else symbolType.iconId

        if(resId != null) {

            if(s.symbolType() == SymbolType.poi){
                return this.bitmapDescriptorFromVector(resId, selected)
            }
            else{
                return BitmapDescriptorFactory.fromResource(resId)
            }
        }

        return null
    }

    private fun bitmapDescriptorFromVector(vectorResId:Int, selected:Boolean):BitmapDescriptor? {

        // 20dp normally, 30dp when selected, converted to pixels.
        val size = convertDpToPixel(if(selected) 30f else 20f, context).toInt()
        val drawable = ContextCompat.getDrawable(context, vectorResId)
        if (drawable != null) {
            // Square bounds, so a vector that is not square is stretched to fit.
            drawable.setBounds(0, 0, size, size)
            val bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bm)
            drawable.draw(canvas)
            return BitmapDescriptorFactory.fromBitmap(bm)
        }

        return null
    }

    override fun onMapClick(position: LatLng?) {
        this.unselectItem()
    }

    override fun onMarkerClick(marker: Marker?): Boolean {

        // Runs before the check below, so a click on a marker not in the cache still clears the
        // selection.
        unselectItem()

        if(marker != null && this.cache.containsValue(marker)) {
            this.selectItem(marker)
        }

        //Returning false keeps the map's default marker click behaviour
        return false
    }

    fun getItem(id:String): Symbol? {
        if(this.realm != null) {
            return this.realm!!.where(Symbol::class.java).equalTo("id", id).findFirst()
        }
        return null
    }

    fun clearItems() {

        for(m:Marker in this.cache.values()){
            m.remove()
        }
        this.cache.clear()
        // Dropped without restoring its icon, since the cache it came from is emptied.
        this.selectedMarker = null
    }

    //Get local db records within the given bounds
    fun getItems(bounds:LatLngBounds):RealmResults<Symbol>? {

        if(this.realm != null) {
            return this.realm!!.where(Symbol::class.java).greaterThan("x", bounds.l).lessThan("x", bounds.r).greaterThan("y", bounds.b).lessThan("y", bounds.t).findAll()
        }
        return null
    }

}
