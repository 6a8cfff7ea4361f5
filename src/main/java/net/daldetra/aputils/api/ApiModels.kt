/*
 * Typed endpoint wrappers over BaseApi. Each fetch sends an ids query, reads a JSON array and maps
 * every object through ModelMapperV2. search instead reads one object that holds separate area and
 * scorable arrays. All calls are blocking GETs, and failures reach the caller as exceptions.
 */
package net.daldetra.aputils.api

import net.daldetra.apcore.models.AreaSearchItem
import net.daldetra.apcore.models.Gem
import net.daldetra.apcore.models.Package
import net.daldetra.apcore.models.Scorable
import net.daldetra.apcore.models.Trail
import net.daldetra.apcore.models.TrailCondition
import net.daldetra.apcore.sync.packagesync.ModelMapperV2
import org.json.JSONArray
import org.json.JSONObject

class SearchResults(val areas: List<AreaSearchItem>, val scorables: List<Scorable>)

private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

/**
 * Ids are sent as one comma-joined value, e.g. [4, 7] becomes ids=4,7, and an empty list sends an
 * empty value.
 */
private fun idParams(ids: List<Int>) = mapOf("ids" to ids.joinToString(","))

fun BaseApi.fetchPackages(): List<Package> = requestArray("packages").objects().map { ModelMapperV2.mapPackage(it) }

fun BaseApi.getTrails(ids: List<Int>): List<Trail> = requestArray("trails", idParams(ids)).objects().map { ModelMapperV2.mapTrail(it) }

fun BaseApi.getGems(ids: List<Int>): List<Gem> = requestArray("gems", idParams(ids)).objects().map { ModelMapperV2.mapGem(it) }

fun BaseApi.fetchTrailConditions(ids: List<Int>): List<TrailCondition> =
    requestArray("trailConditions", idParams(ids)).objects().map { ModelMapperV2.mapTrailCondition(it) }

fun BaseApi.search(q: String): SearchResults {
    // Unlike requestArray, a malformed body here throws JSONException directly rather than an
    // ApiError.
    val json = JSONObject(requestString("search", ApiMethod.Get, mapOf("q" to q)))
    return SearchResults(
        json.getJSONArray("areas").objects().map { ModelMapperV2.mapAreaSearchItem(it, false) },
        json.getJSONArray("scorables").objects().map<JSONObject, Scorable> {
            // Any type other than "gem" is mapped as a trail, and a missing type throws
            // JSONException.
            if (it.getString("type") == "gem") ModelMapperV2.mapGemSearchItem(it, false) else ModelMapperV2.mapTrailSearchItem(it, false)
        })
}
