/*
 * Converts the models' projected integer coordinates to map latitude and longitude, picks
 * difficulty drawables and colours, and runs Realm box queries for areas.
 */
package net.daldetra.apcore.models

import android.content.Context
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import io.realm.Realm
import io.realm.RealmResults
import net.daldetra.apcore.R
import net.daldetra.aputils.utils.BoundingBox
import net.daldetra.aputils.utils.Location
import net.daldetra.aputils.utils.MapUtils

/**
 * Projected y gives latitude and x gives longitude, which matches LatLng's latitude-first argument
 * order.
 */
fun Location.toLatLng(): LatLng = LatLng(MapUtils.mercatorYToLat(y), MapUtils.mercatorXToLon(x))

object AreaQueries {

    fun difficultyImageResource(difficulty: TrailDifficulty): Int = when (difficulty) {
        TrailDifficulty.green -> R.drawable.green
        TrailDifficulty.greenBlue -> R.drawable.greenblue
        TrailDifficulty.blue -> R.drawable.blue
        TrailDifficulty.blueBlack -> R.drawable.blueblack
        TrailDifficulty.black -> R.drawable.black
        TrailDifficulty.dblack -> R.drawable.dblack
        TrailDifficulty.missing -> R.drawable.missing
    }

    // Six difficulties share four colours: greenBlue draws green, blueBlack draws blue and dblack
    // draws black.
    fun getAreaColor(difficulty: TrailDifficulty, context: Context): Int = ContextCompat.getColor(context, when (difficulty) {
        TrailDifficulty.green, TrailDifficulty.greenBlue -> R.color.difficulty_green
        TrailDifficulty.blue, TrailDifficulty.blueBlack -> R.color.difficulty_blue
        TrailDifficulty.black, TrailDifficulty.dblack -> R.color.difficulty_black
        TrailDifficulty.missing -> R.color.difficulty_missing
    })

    // Bottom-left becomes the southwest corner and top-right the northeast corner, the order
    // LatLngBounds expects.
    fun getBounds(box: BoundingBox): LatLngBounds = LatLngBounds(
            LatLng(MapUtils.mercatorYToLat(box.b), MapUtils.mercatorXToLon(box.l)),
            LatLng(MapUtils.mercatorYToLat(box.t), MapUtils.mercatorXToLon(box.r)))

    fun getCenter(trail: Trail): android.location.Location = android.location.Location("").apply {
        // Integer division truncates the midpoint; for example, t 7 and b 2 give 4.
        latitude = MapUtils.mercatorYToLat((trail.t + trail.b) / 2)
        longitude = MapUtils.mercatorXToLon((trail.l + trail.r) / 2)
    }

    // Trails that start inside the area's box.
    fun trailsFor(area: Area, realm: Realm): RealmResults<Trail> = realm.where(Trail::class.java)
            .greaterThanOrEqualTo("x", area.l).lessThanOrEqualTo("x", area.r)
            .greaterThanOrEqualTo("y", area.b).lessThanOrEqualTo("y", area.t)
            .findAll()

    // A cell of a 10 km grid, the same for items near each other.
    fun geoKey(item: Location): String = "${item.x / 10000}_${item.y / 10000}"
}
