/*
 * Turns JSON objects from package sync and search responses into model objects and search rows,
 * one independent function per type. Each mapper builds a new instance inside apply, reading
 * required fields with get*, which throws JSONException, and optional fields with opt*, which fall
 * back to defaults. mapTrail and mapGem send each entry of their "comments" array through
 * mapComment, which returns null on bad input so the caller can log and skip that entry. The
 * optional users map, keyed by user id, resolves comment authors and the contributor; without it
 * those stay null.
 */
package net.daldetra.apcore.sync.packagesync

import timber.log.Timber
import java.util.ArrayList
import java.util.Date
import net.daldetra.apcore.models.AreaSearchItemType
import net.daldetra.apcore.models.FeaturedPhotoAlignment
import net.daldetra.apcore.models.TrailConditionStatus
import net.daldetra.apcore.models.TrailDifficulty
import net.daldetra.apcore.models.ApUser
import net.daldetra.apcore.models.Area
import net.daldetra.apcore.models.AreaSearchItem
import net.daldetra.apcore.models.Comment
import net.daldetra.apcore.models.Gem
import net.daldetra.apcore.models.GemSearchItem
import net.daldetra.apcore.models.Package
import net.daldetra.apcore.models.Photo
import net.daldetra.apcore.models.Symbol
import net.daldetra.apcore.models.Trail
import net.daldetra.apcore.models.TrailCondition
import net.daldetra.apcore.models.TrailSearchItem
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no state, so the functions can be called in any order and from any thread without setup.
 */
object ModelMapperV2 {

    /**
     * Any missing or non-coercible field throws JSONException out to the caller; nothing here
     * catches it.
     */
    fun mapApUser(obj: JSONObject) = ApUser().apply {
        id = obj.getInt("id")
        name = obj.getString("name")
        avatar = obj.getString("avatar")
    }

    /**
     * Installable is set to true whatever the input says, and intl is true only when the field
     * equals exactly 1.
     */
    fun mapPackage(obj: JSONObject) = Package().apply {
        setTitle(obj.getString("title"))
        setId(obj.getInt("id"))
        setX(obj.getInt("x"))
        setY(obj.getInt("y"))
        setT(obj.getInt("t"))
        setL(obj.getInt("l"))
        setB(obj.getInt("b"))
        setR(obj.getInt("r"))
        setSize(obj.getInt("size"))
        setInstallable(true)
        setIntl(obj.getInt("intl") == 1)
        setPhotoUrl(obj.optString("photoUrl"))
        // The 1000L makes the multiplication use Long, so seconds such as 1,600,000,000 become
        // milliseconds without the Int overflow that 1000 would cause.
        setBuildDate(Date(obj.getInt("buildDate") * 1000L))
        // optString returns an empty string for a missing key, so an absent polygon is stored as
        // an empty byte array rather than null.
        setPolygonData(obj.optString("polygon")?.toByteArray())
        setLengthOfAllTrails(obj.optInt("lengthOfAllTrails"))
        setNumTrails(obj.optInt("numTrails"))
    }

    /**
     * The t, l, b and r values are optional and default to 0; the radius block below may overwrite
     * them.
     */
    fun mapArea(obj: JSONObject) = Area().apply {
        title = obj.getString("title")
        id = obj.getInt("id")
        state = obj.optString("state")
        x = obj.getInt("x")
        y = obj.getInt("y")
        t = obj.optInt("t")
        l = obj.optInt("l")
        b = obj.optInt("b")
        r = obj.optInt("r")
        visitors = obj.optInt("visitors")
        featuredImgId = obj.optInt("featuredImg")
        // isNull is true both for a missing key and for an explicit JSON null, and either case
        // stores Kotlin null instead of a string.
        sponsorImg = if (obj.isNull("sponsorImg")) null else obj.optString("sponsorImg")
        sponsorName = if (obj.isNull("sponsorName")) null else obj.optString("sponsorName")
        sponsorUrl = if (obj.isNull("sponsorUrl")) null else obj.optString("sponsorUrl")
        // A missing "complete" gives 0, so only an explicit 1 marks the area complete.
        complete = obj.optInt("complete", 0) == 1
        phone = obj.optString("phone")
        climateData = obj.optString("climate")?.toByteArray()
        webcamData = obj.optString("cams")?.toByteArray()
        textSectionData = obj.optString("textSections")?.toByteArray()
        detailsUrl = obj.optString("detailsUrl")
        parentId = obj.optInt("parentId")
        numTrails = obj.optInt("numTrails")
        // we want top and bottom to be y +/- radius lat
        // and left and right to be x +/- radius lon
        val radius = obj.optInt("searchRadius", 0)
        // Recomputes the box when a radius is given or when t was missing or 0. Example: x=500,
        // y=200, radius=30 gives t=230, b=170, l=470, r=530; with radius 0 and t 0, all four
        // collapse onto x and y.
        if (radius > 0 || (this.t == 0)) {
            t = y + radius
            b = y - radius
            l = x - radius
            r = x + radius
        }

        //featured photo alignment
        val featuredImgAlign = try {
            // valueOf needs an exact, case-sensitive enum constant name; a missing key yields "",
            // which throws and is caught, leaving rawFeaturedPhotoAlignment unchanged.
            FeaturedPhotoAlignment.valueOf(obj.optString("featuredImgAlign"))
        } catch (ignored: IllegalArgumentException) {
            null
        }
        featuredImgAlign?.also { rawFeaturedPhotoAlignment = it.value }
    }

    /**
     * Returns null when the key is missing or is not an array; an empty array gives an empty
     * Array, since 0..-1 is an empty range. A non-integer element makes getInt throw
     * JSONException, which is not caught.
     */
    fun getPhotoIds(obj: JSONObject, key: String): Array<Int>? = obj.optJSONArray(key)?.run {
        ArrayList<Int>().also { photoIds ->
            for (index in 0..(length() - 1)) {
                photoIds.add(getInt(index))
            }
        }.toTypedArray()
    }

    /**
     * Trail bounds come from yMax, xMin, xMax and yMin rather than from t, l, b and r. Comments
     * are mapped one by one, and a comment that fails to parse is logged and left out.
     */
    fun mapTrail(obj: JSONObject, users: Map<Int, ApUser?>? = null) = Trail().apply {
        id = obj.getInt("id")
        title = obj.getString("title")
        points = obj.optString("points")?.toByteArray()
        x = obj.getInt("x")
        y = obj.getInt("y")
        t = obj.getInt("yMax")
        l = obj.getInt("xMin")
        r = obj.getInt("xMax")
        b = obj.getInt("yMin")
        minZ = obj.getDouble("zMin").toFloat()
        maxZ = obj.getDouble("zMax").toFloat()
        scoreAvg = obj.getDouble("scoreAvg").toFloat()
        scoreCount = obj.getInt("scoreCount")
        sortPos = obj.getInt("sortPos")
        segment = obj.getInt("segment") == 1
        description = obj.getString("description")
        submittedBy = obj.getString("submittedBy")
        // Optional text fields are assigned only when non-empty, so an empty or absent value
        // leaves the model's default in place.
        obj.optString("restrictions")?.also { if (it.isNotEmpty()) restrictions = it }
        location = obj.getString("location")
        summary = obj.getString("summary")
        length = obj.getInt("length")
        difficulty = obj.getString("difficulty")
        // optDouble returns NaN for a missing key, so gradeAvg and gradeMax become Float.NaN
        // rather than 0.
        gradeAvg = obj.optDouble("gradeAvg").toFloat()
        obj.optString("history")?.also { if (it.isNotEmpty()) history = it }
        ascent = obj.getDouble("ascent").toFloat()
        surface = obj.optString("surface")
        obj.optString("overview")?.also { if (it.isNotEmpty()) overview = it }
        obj.optString("needToKnow")?.also { if (it.isNotEmpty()) needToKnow = it }
        family = obj.optInt("family") == 1
        obj.optString("familyNotes")?.also { if (it.isNotEmpty()) familyNotes = it }
        gradeMax = obj.optDouble("gradeMax").toFloat()
        obj.optString("floraFauna")?.also { if (it.isNotEmpty()) floraFauna = it }
        obj.optString("trailRunNotes")?.also { if (it.isNotEmpty()) trailRunNotes = it }
        descent = obj.getDouble("descent").toFloat()

        //comments
        obj.optJSONArray("comments")?.apply {
            (0 until length()).forEach { index ->
                getJSONObject(index)?.also { commentJson ->
                    mapComment(commentJson, users)?.also { comment ->
                        comments.add(comment)
                    } ?: Timber.e("Error with comment: $commentJson")
                }
            }
        }

        //trail / ride
        obj.optString("trailOrRide")?.also { trailOrRideStr ->
            val trailAndRideNum = obj.optInt("trailAndRide")
            // Example: "Featured Ride" gives isTrail=false, isRide=true, featured=true. "Featured
            // Trail" gives true, false, true. A missing key yields "", which still runs this block
            // and gives true, false, false. In every case trailAndRide=1 then forces both flags
            // true.
            isTrail = !(trailOrRideStr == "Featured Ride")
            isRide = (trailOrRideStr == "Featured Ride")
            featured = trailOrRideStr.startsWith("Featured")
            if (trailAndRideNum == 1) {
                isTrail = true
                isRide = true
            }
        }

        //race (trailrun)
        isRace = obj.optInt("isRace", 0) == 1
        // Stored as the raw integer, with 0 when the key is absent.
        raceDate = obj.optInt("raceDate", 0)

        //dogs (trailrun)
        dogs = obj.optString("dogs")

        //features(trailrun)
        obj.optJSONArray("features")?.also { features ->
            (0 until features.length()).forEach { index ->
                try {
                    // Each element is read separately, so one failing element is logged and
                    // skipped while the others are kept.
                    this.features.add(features.getString(index))
                } catch (ex: JSONException) {
                    Timber.e(ex, "Error getting string feature for $features at index $index")
                }
            }
        }

        //suppress on trail run
        suppressOnTrailRun = obj.optInt("suppressOnTrailrun", 0) == 1

        //set the user
        contributor = users?.let { it[obj.optInt("userId")] }
    }

    /**
     * Returns null instead of throwing when any required field is missing, so one bad comment
     * cannot abort the enclosing trail or gem.
     */
    fun mapComment(obj: JSONObject, users: Map<Int, ApUser?>?) =
            try {
                val id = obj.getInt("id")
                val comment = obj.getString("comment")
                val date = obj.getInt("date")
                val userId = obj.getInt("userId")
                // -1 marks an absent rating, which leaves userRating at its default; a rating of 4
                // becomes 4.0f, but a real value of -1 cannot be told apart from a missing one.
                val ratingNum = obj.optInt("userRating", -1)
                Comment().apply {
                    this.id = id
                    // user is null when no map was passed or when the id is not in it.
                    user = users?.get(userId)
                    this.comment = comment
                    this.date = Date(date * 1000L)
                    if (ratingNum != -1) {
                        userRating = ratingNum.toFloat()
                    }
                }
            } catch (ex: JSONException) {
                Timber.e(ex, "Error reading comment from json")
                null
            }

    /**
     * Unlike mapTrail, nearly every field here is required, so any missing one throws
     * JSONException out of mapGem.
     */
    fun mapGem(obj: JSONObject, users: Map<Int, ApUser?>? = null) = Gem().apply {
        title = obj.getString("title")
        x = obj.getInt("x")
        y = obj.getInt("y")
        submittedBy = obj.getString("submittedBy")
        description = obj.getString("description")
        access = obj.getString("access")
        id = obj.getInt("id")
        difficulty = obj.getInt("difficulty")
        scoreAvg = obj.getDouble("scoreAvg").toFloat()
        scoreCount = obj.getInt("scoreCount")
        sortPos = obj.getInt("sortPos")
        city = obj.getString("city")
        state = obj.getString("state")
        family = obj.getInt("family") == 1
        familyNotes = obj.getString("familyNotes")
        hidden = obj.getInt("hidden") == 1
        type = obj.getString("type")

        //comments
        obj.optJSONArray("comments")?.apply {
            (0 until length()).forEach { index ->
                getJSONObject(index)?.also { commentJson ->
                    mapComment(commentJson, users)?.also { comment ->
                        comments.add(comment)
                    } ?: Timber.e("Error with comment: $commentJson")
                }
            }
        }

        // optInt gives 0 for a missing userId, so the lookup then uses key 0.
        contributor = users?.let { it[obj.optInt("userId")] }
    }

    /**
     * Every field is required, so a missing key throws; the JSON keys "urlMedium" and
     * "urlSqareSmall" map to the uri* properties.
     */
    fun mapPhoto(obj: JSONObject) = Photo().apply {
        id = obj.getInt("id")
        title = obj.getString("title")
        x = obj.getInt("x")
        y = obj.getInt("y")
        attribution = obj.getString("attribution")
        uriMedium = obj.getString("urlMedium")
        uriSqareSmall = obj.getString("urlSqareSmall")
        scoreAvg = obj.getDouble("scoreAvg").toFloat()
        scoreCount = obj.getInt("scoreCount")
        submittedBy = obj.getString("submittedBy")
        sortPos = obj.getInt("sortPos")
    }

    fun mapSymbol(obj: JSONObject) = Symbol().apply {
        // Unlike the other mappers, the symbol id is read as a string.
        id = obj.getString("id")
        title = obj.getString("title")
        x = obj.getInt("x")
        y = obj.getInt("y")
        type = obj.getString("type")
        supportsDrivingDirections = obj.getInt("supportsDrivingDirections") == 1
    }

    fun mapTrailCondition(obj: JSONObject) = TrailCondition().apply {
        trailId = obj.optInt("trailId", 0)
        date = Date(obj.getInt("date") * 1000L)
        // With a null fallback, optString returns null for a missing key, and the elvis then
        // stores the Unknown status value.
        rawStatus = obj.optString("status", null) ?: TrailConditionStatus.Unknown.value
        desc = obj.optString("description", "")
    }

    /**
     * foundOffline comes from the caller, not from the JSON; location_short defaults to "".
     */
    fun mapAreaSearchItem(obj: JSONObject, foundOffline: Boolean) = AreaSearchItem(
            type = AreaSearchItemType.AREA,
            apId = obj.getInt("ap_id"),
            displayTitle = obj.getString("title_display"),
            locationShort = obj.optString("location_short", ""),
            foundOffline = foundOffline,
            top = obj.getInt("t"),
            bottom = obj.getInt("b"),
            right = obj.getInt("r"),
            left = obj.getInt("l"))

    fun mapCitySearchItem(obj: JSONObject, foundOffline: Boolean): AreaSearchItem {
        val titleDisplay = obj.getString("title_display")
        // Example: "Boulder, CO" gives city "Boulder" and state "CO"; "Springfield" gives state
        // ""; "A, B, C" keeps only "A" and "B". Only the state is trimmed.
        val locationSplit = titleDisplay.split(',')

        val city = locationSplit.takeIf { it.isNotEmpty() }?.get(0) ?: ""
        val state = if (locationSplit.size > 1) locationSplit[1].trim() else ""
        return AreaSearchItem(
                type = AreaSearchItemType.CITY,
                apId = obj.getInt("ap_id"),
                displayTitle = city, //displays city only
                locationShort = state,
                foundOffline = foundOffline,
                top = obj.getInt("t"),
                bottom = obj.getInt("b"),
                right = obj.getInt("r"),
                left = obj.getInt("l"))
    }

    fun mapTrailSearchItem(obj: JSONObject, foundOffline: Boolean) = TrailSearchItem(
            apId = obj.getInt("ap_id"),
            difficultyLevel = TrailDifficulty.valueOf(obj.getString("difficulty")),
            title = obj.getString("title_display"),
            lengthInMiles = obj.getDouble("length").toInt(),
            rating = obj.getDouble("rating").toFloat(),
            ratingCount = 0,
            locationShort = obj.optString("location_short", ""),
            top = obj.getInt("t"),
            bottom = obj.getInt("b"),
            right = obj.getInt("r"),
            left = obj.getInt("l"),
            foundOffline = foundOffline)

    fun mapGemSearchItem(obj: JSONObject, foundOffline: Boolean) = GemSearchItem(
            apId = obj.getInt("ap_id"),
            title = obj.getString("title_display"),
            rating = obj.getDouble("rating").toFloat(),
            ratingCount = 0,
            city = obj.getString("location_short"),
            x = obj.getInt("x"),
            y = obj.getInt("y"),
            foundOffline = foundOffline)
}
