/*
 * Turns org.json objects from a sync payload into the app's Area, Trail, Gem, Photo and Symbol
 * models through companion functions. The get* functions pull a named array out of a parent
 * object, pass each element to the matching map* function and collect the results in array order;
 * mapGem reuses getPhotos on its own object to attach photos. Values read with get* calls are
 * required and throw JSONException when absent or of the wrong type, while opt* reads fall back to
 * defaults. Nested JSON such as climate, text sections and trail points is stored as the UTF-8
 * bytes of its serialized text rather than being mapped field by field.
 */
package net.daldetra.apcore.sync.packagesync

import net.daldetra.apcore.models.Area
import net.daldetra.apcore.models.AreaQueries
import net.daldetra.apcore.models.FeaturedPhotoAlignment
import net.daldetra.apcore.models.Gem
import net.daldetra.apcore.models.Photo
import net.daldetra.apcore.models.Symbol
import net.daldetra.apcore.models.Trail

import org.json.JSONObject

class ModelMapper {
    companion object {
        /**
         * Only title, id, x and y are required here; most other fields use opt* reads, so a
         * missing key gives 0 from optInt or an empty string from optString instead of throwing.
         */
        internal fun mapArea(obj : JSONObject): Area {
            val area = Area()
            area.title = obj.getString("title")
            area.id = obj.getInt("id")
            area.state = obj.optString("state")
            area.x = obj.getInt("x")
            area.y = obj.getInt("y")
            area.t = obj.optInt("t")
            area.l = obj.optInt("l")
            area.b = obj.optInt("b")
            area.r = obj.optInt("r")
            area.visitors = obj.optInt("visitors")
            area.featuredImgId = obj.optInt("featuredImg")
            // isNull is true both for a missing key and for an explicit JSON null, so either case
            // leaves the sponsor field null instead of going through optString.
            area.sponsorImg = if (obj.isNull("sponsorImg")) null else obj.optString("sponsorImg")
            area.sponsorName = if (obj.isNull("sponsorName")) null else obj.optString("sponsorName")
            area.sponsorUrl= if (obj.isNull("sponsorUrl")) null else obj.optString("sponsorUrl")
            // Only an exact 1 counts as complete; a missing key uses the default 0 and gives
            // false.
            area.complete = obj.optInt("complete", 0) == 1
            area.phone = obj.optString("phone")
            val climate = obj.optJSONObject("climate")
            // A missing or non-object climate value makes optJSONObject return null, and the safe
            // calls then leave climateData null instead of serializing anything.
            area.climateData = climate?.toString()?.toByteArray()
            val textSections = obj.optJSONArray("textSections")
            area.textSectionData = textSections?.toString()?.toByteArray()
            area.detailsUrl = obj.optString("detailsUrl")
            area.parentId = obj.optInt("parentId")
            // valueOf needs an exact constant name, so a missing key or any other text throws
            // IllegalArgumentException; it is caught, and the area keeps the alignment it was
            // constructed with.
            val align = try
            {
                FeaturedPhotoAlignment.valueOf(obj.optString("featuredImgAlign"))
            }
            catch (ex: IllegalArgumentException) { null }
            if (align != null)  { area.rawFeaturedPhotoAlignment = align.value }

            return area
        }

        internal fun getAreas(obj: JSONObject) : List<Area> {
            val areas = ArrayList<Area>()

            val areaJson = obj.getJSONArray("areas")
            // For an empty array the range 0..-1 has no elements and an empty list is returned,
            // while a missing areas key throws JSONException.
            for(i in 0..areaJson.length()-1) {
                val item = areaJson.getJSONObject(i)
                val area = mapArea(item)
                areas.add(area)
            }

            return areas
        }

        internal fun getPhotos(obj: JSONObject) : List<Photo> {
            val photos = ArrayList<Photo>()

            // Both arrays are optional and are read in this order, so 2 photos and 1 top photo
            // give a list with the 2 photos first and then the top photo; an entry present in both
            // arrays is added twice.
            val keys = listOf("photos", "topPhotos")

            for(key in keys) {
                val photoJson = obj.optJSONArray(key)

                if (photoJson != null) {
                    for(i in 0..photoJson.length()-1) {
                        val item = photoJson.getJSONObject(i)
                        val photo = mapPhoto(item)
                        photos.add(photo)
                    }
                }
            }

            return photos
        }

        internal fun getGems(obj: JSONObject) : List<Gem> {
            val gems = ArrayList<Gem>()

            // Unlike getSymbols, a missing gems array throws JSONException rather than yielding an
            // empty list.
            val gemJson = obj.getJSONArray("gems")
            for(i in 0..gemJson.length()-1) {
                val item = gemJson.getJSONObject(i)
                val gem = mapGem(item)
                gems.add(gem)
            }

            return gems
        }

        internal fun getSymbols(obj: JSONObject): List<Symbol> {
            val symbols = ArrayList<Symbol>()

            // A missing or non-array symbols value gives null here, so the result is an empty
            // list.
            val symbolJson = obj.optJSONArray("symbols")

            if (symbolJson != null) {
                for(i in 0..symbolJson.length()-1) {
                    val item = symbolJson.getJSONObject(i)
                    val symbol = mapSymbol(item)
                    symbols.add(symbol)
                }
            }

            return symbols
        }

        internal fun mapTrail(obj: JSONObject) : Trail {
            val trail = Trail()
            trail.id = obj.getInt("id")
            trail.title = obj.getString("title")
            val points = obj.getJSONArray("points")
            // The first element of points must itself be an array whose first two numbers are the
            // start; for points [[10,20],[11,21]] startX is 10 and startY is 20, and an empty
            // points array throws.
            val point = points.getJSONArray(0)
            trail.startX = point.getInt(0)
            trail.startY = point.getInt(1)
            // t takes yMax and b takes yMin, so the top edge holds the larger y value.
            trail.t = obj.getInt("yMax")
            trail.l = obj.getInt("xMin")
            trail.r = obj.getInt("xMax")
            trail.b = obj.getInt("yMin")
            trail.minZ = obj.getDouble("zMin").toFloat()
            trail.maxZ = obj.getDouble("zMax").toFloat()
            trail.scoreAvg = obj.getDouble("scoreAvg").toFloat()
            trail.scoreCount = obj.getInt("scoreCount")
            trail.geoKey = AreaQueries.geoKey(trail)
            // The whole points array, start point included, is kept as serialized JSON bytes.
            trail.points = points.toString().toByteArray()
            trail.segment = obj.getInt("segment") == 1
            trail.description = obj.getString("description")
            trail.submittedBy = obj.getString("submittedBy")

            // Optional text fields are assigned only when non-empty, because optString returns an
            // empty string for a missing key; otherwise the Trail keeps its default for that
            // field.
            val restrictions = obj.optString("restrictions")
            if (!restrictions.isEmpty()) {
                trail.restrictions = restrictions
            }
            trail.location = obj.getString("location")
            trail.summary = obj.getString("summary")
            trail.length = obj.getInt("length")
            trail.difficulty = obj.getString("difficulty")
            // optDouble returns NaN when the key is missing, so gradeAvg (and gradeMax below)
            // becomes Float.NaN rather than 0.
            trail.gradeAvg = obj.optDouble("gradeAvg").toFloat()
            val history = obj.optString("history")
            if (!history.isEmpty()) {
                trail.history = history
            }
            trail.ascent = obj.getDouble("ascent").toFloat()
            trail.surface = obj.optString("surface")
            val overview = obj.optString("overview")
            if (!overview.isEmpty()) {
                trail.overview = overview
            }
            val needToKnow = obj.optString("needToKnow")
            if (!needToKnow.isEmpty()) {
                trail.needToKnow = needToKnow
            }
            // family is optional and is true only when it equals 1.
            trail.family = obj.optInt("family") == 1
            val familyNotes = obj.optString("familyNotes")
            if (!familyNotes.isEmpty()) {
                trail.familyNotes = familyNotes
            }
            trail.gradeMax = obj.optDouble("gradeMax").toFloat()
            val floraFauna = obj.optString("floraFauna")
            if (!floraFauna.isEmpty()) {
                trail.floraFauna = floraFauna
            }
            val trailRunNotes = obj.optString("trailRunNotes")
            if (!trailRunNotes.isEmpty()) {
                trail.trailRunNotes = trailRunNotes
            }
            trail.descent = obj.getDouble("descent").toFloat()
            // With trailOrRide "Featured Ride" and trailAndRide 0 the entry is a ride only; any
            // other text, a missing key included, makes it a trail only; trailAndRide 1 sets both
            // flags either way.
            val trailOrRide = obj.optString("trailOrRide")
            val trailAndRide = obj.optInt("trailAndRide")
            if (trailOrRide != null) {
                val ride = "Featured Ride" == trailOrRide
                trail.isRide = ride
                trail.isTrail = !ride
                // trailAndRide marks an entry that is both a trail and a ride
                if (trailAndRide == 1) {
                    trail.isRide = true
                    trail.isTrail = true
                }
            }


            return trail
        }

        /**
         * Every gem field is required, family and hidden count as true only when 1, and any
         * failure in a nested photo aborts the whole gem.
         */
        internal fun mapGem(obj: JSONObject): Gem {
            val gem = Gem()
            gem.title = obj.getString("title")
            gem.x = obj.getInt("x")
            gem.y = obj.getInt("y")
            gem.submittedBy = obj.getString("submittedBy")
            gem.description = obj.getString("description")
            gem.access = obj.getString("access")
            gem.id = obj.getInt("id")
            gem.difficulty = obj.getInt("difficulty")
            gem.scoreAvg = obj.getDouble("scoreAvg").toFloat()
            gem.scoreCount = obj.getInt("scoreCount")
            gem.geoKey = AreaQueries.geoKey(gem)
            gem.city = obj.getString("city")
            gem.state = obj.getString("state")
            gem.family = obj.getInt("family") == 1
            gem.familyNotes = obj.getString("familyNotes")
            gem.hidden = obj.getInt("hidden") == 1
            gem.type = obj.getString("type")

            for(photo in getPhotos(obj)) {
                gem.photos.add(photo)
            }

            return gem
        }

        /**
         * Every photo field is required, so one missing key throws and the exception travels out
         * through getPhotos to whoever asked for the parent object.
         */
        internal fun mapPhoto(obj: JSONObject): Photo {
            val photo = Photo()
            photo.id = obj.getInt("id")
            photo.title = obj.getString("title")
            photo.x = obj.getInt("x")
            photo.y = obj.getInt("y")
            photo.attribution = obj.getString("attribution")
            photo.uriMedium = obj.getString("uriMedium")
            photo.uriSqareSmall = obj.getString("uriSqareSmall")
            photo.scoreAvg = obj.getDouble("scoreAvg").toFloat()
            photo.scoreCount = obj.getInt("scoreCount")
            photo.submittedBy = obj.getString("submittedBy")
            photo.geoKey = AreaQueries.geoKey(photo)
            return photo
        }

        /**
         * All fields are required, and supportsDrivingDirections is true only when the number is
         * 1.
         */
        internal fun mapSymbol(obj: JSONObject): Symbol {
            val symbol = Symbol()
            symbol.title = obj.getString("title")
            symbol.x = obj.getInt("x")
            symbol.y = obj.getInt("y")
            symbol.type = obj.getString("type")
            symbol.supportsDrivingDirections = obj.getInt("supportsDrivingDirections") == 1
            return symbol
        }
    }
}
