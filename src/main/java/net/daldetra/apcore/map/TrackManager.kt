/*
 * Loads one track by id, draws its points as one polyline with start and end markers, and fits the
 * camera to the track's bounding box. displayTrack clears the previous drawing, then hands the
 * loaded track to drawLinesMoveCamera, which records each polyline and marker it adds in two
 * lists. clear removes those objects from the map and empties the lists, and a map click calls it,
 * so at most one displayed track stays on screen.
 */
package net.daldetra.apcore.map

import android.content.Context
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.R
import net.daldetra.apcore.getDataRealm
import net.daldetra.apcore.map.base.MapItemManager
import net.daldetra.apcore.models.Track
import net.daldetra.apcore.models.points
import net.daldetra.aputils.utils.MapUtils
import net.daldetra.aputils.utils.convertDpToPixel
import org.json.JSONException

//Takes a track id and loads and displays it on the map
class TrackManager(context: Context, map:GoogleMap) : MapItemManager(context, map) {

    private val polylines:MutableList<Polyline> = arrayListOf()
    /**
     * Holds both the start marker and the end marker added for the drawn track.
     */
    private var startPointMarkers:MutableList<Marker> = arrayListOf()

    /**
     * Colour and stroke width in pixels, resolved once from resources and screen density when the
     * manager is built.
     */
    private var trackColor:Int = ContextCompat.getColor(context, R.color.red)
    private var trackWidth:Float = convertDpToPixel(2f, context)

    @Throws(JSONException::class)
    fun displayTrack(id:Int) {

        //Clear current
        this.clear()

        //Find track
        getDataRealm(AppSession.Session).use {
            // Drawing stays inside use, because the realm closes when the block ends and a Track
            // read from it can't be accessed afterwards; if no track has this id, the map just
            // stays cleared.
            val t: Track? = it.where(Track::class.java).equalTo("id", id).findFirst()
            if (t is Track) {
                this.drawLinesMoveCamera(t, this.map)
            }
        }
    }

    @Throws(JSONException::class)
    fun drawLinesMoveCamera(t: Track, map:GoogleMap) {

        //Find min and max points for viewport bounds
        var nePoint:LatLng? = null
        // swPoint keeps the smallest latitude and longitude seen and nePoint the largest; points
        // (10, 20) and (12, 18) give sw (10, 18) and ne (12, 20).
        var swPoint:LatLng? = null
        var startPoint:LatLng? = null

        val latLngs: MutableList<LatLng> = arrayListOf()
        // After the loop p holds the last point, which becomes the end marker.
        var p:LatLng? = null
        for(pt in t.points) {

            // Points are stored as Mercator x/y, with y giving latitude and x longitude.
            p = LatLng(MapUtils.mercatorYToLat(pt.y), MapUtils.mercatorXToLon(pt.x))
            latLngs.add(p)

            if(startPoint == null) {
                startPoint = p
            }
            if(nePoint == null || swPoint == null) {
                nePoint = LatLng(p.latitude, p.longitude)
                swPoint = LatLng(p.latitude, p.longitude)
            }
            else {
                if(p.latitude > nePoint.latitude) {
                    nePoint = LatLng(p.latitude, nePoint.longitude)
                }
                if(p.latitude < swPoint.latitude) {
                    swPoint = LatLng(p.latitude, swPoint.longitude)
                }
                if(p.longitude < swPoint.longitude) {
                    swPoint = LatLng(swPoint.latitude, p.longitude)
                }
                if(p.longitude > nePoint.longitude) {
                    nePoint = LatLng(nePoint.latitude, p.longitude)
                }
            }
        }

        //Build line
        val opt:PolylineOptions? = PolylineOptions().addAll(latLngs).color(trackColor).width(this.trackWidth).zIndex(1.0f).geodesic(false)
        // All points form a single polyline, drawn above default-level shapes and as straight
        // lines rather than geodesic curves.
        this.polylines.add(map.addPolyline(opt))

        if(startPoint != null) {
            val options:MarkerOptions = MarkerOptions()
                    .position(startPoint).icon(BitmapDescriptorFactory.fromResource(R.drawable.trail_start))
                    .title(this.context.getString(R.string.map_trail_start_desc))
            val m:Marker = map.addMarker(options)
            this.startPointMarkers.add(m)
        }
        // For a one-point track the start and end markers sit on the same spot.
        if(p != null) {
            val options:MarkerOptions = MarkerOptions().position(p).icon(BitmapDescriptorFactory.fromResource(R.drawable.trail_end)).title(this.context.getString(R.string.map_trail_end_desc))
            val m:Marker = map.addMarker(options)
            this.startPointMarkers.add(m)
        }

        //Show entire track in the viewport, around the origin when the track has no points
        val l: LatLngBounds = LatLngBounds(swPoint ?: LatLng(0.0, 0.0), nePoint ?: LatLng(0.0, 0.0))
        // Keeps the outermost track points 12 dp inside the view edges.
        val padding: Int = convertDpToPixel(12f, this.context).toInt()
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(l, padding))

    }

    override fun onMapClick(position: LatLng?) {
        this.clear()
    }

    /**
     * Each drawn object is removed from the map before its list is emptied, so no list entry
     * refers to an object still shown.
     */
    private fun clear() {

        //Clean up markers from before
        for(p:Polyline in this.polylines) {
            p.remove()
        }
        this.polylines.clear()

        for(m:Marker in this.startPointMarkers) {
            m.remove()
        }
        startPointMarkers.clear()
    }


}
