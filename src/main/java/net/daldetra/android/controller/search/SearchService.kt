/*
 * Runs title searches for areas, trails and gems against the local Realm database, plus one search
 * through the remote API, and passes each result list to a caller-supplied handler on the main
 * thread. Each offline search opens and closes its Realm inside its own single-thread dispatcher,
 * so every Realm instance is used on the thread that opened it. All three offline queries build
 * their title filter through addTitleQuery. That filter is either a plain substring match or, when
 * a SynonymManager exists, an AND of OR-groups built from expanded synonyms.
 */
package net.daldetra.android.controller.search

import android.content.Context
import timber.log.Timber
import io.realm.Case
import io.realm.RealmQuery
import io.realm.Sort
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.getDataRealm
import net.daldetra.apcore.models.trailDifficulty
import net.daldetra.apcore.models.AreaSearchItem
import net.daldetra.apcore.models.AreaSearchItemType
import net.daldetra.apcore.models.Area
import net.daldetra.apcore.models.Gem
import net.daldetra.apcore.models.GemSearchItem
import net.daldetra.apcore.models.Scorable
import net.daldetra.apcore.models.Trail
import net.daldetra.apcore.models.TrailDifficulty
import net.daldetra.apcore.models.TrailSearchItem
import net.daldetra.aputils.api.search
import net.daldetra.aputils.search.SynonymManager

class SearchService(val coroutineScope: CoroutineScope, val context: Context) {
    companion object {
        /**
         * These dispatchers live in the companion object, so one thread per search kind is shared
         * by every SearchService instance. Two searches of the same kind therefore queue behind
         * each other instead of running in parallel.
         */
        private val areaDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
        private val trailDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
        private val gemDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    }

    /**
     * This stays null when the session has no API client at construction time. In that case
     * addTitleQuery falls back to a single trimmed substring match.
     */
    var synonymManager: SynonymManager? = null

    init {
        AppSession.Session.apiClient?.let {
            synonymManager = SynonymManager(context, it)
        }
    }

    suspend fun searchAreasOffline(searchString: String, areaResultsHandler: (List<AreaSearchItem>) -> Unit) {
        // The work is launched rather than awaited, so this function returns before the query
        // finishes. Results reach the caller only through areaResultsHandler.
        coroutineScope.launch(areaDispatcher) {
            val areaResults: MutableList<AreaSearchItem> = mutableListOf()
            getDataRealm(AppSession.Session).use { realm ->
                // fetch areas and map array to data structure
                val matchedAreas: List<Area> = realm.where<Area>(Area::class.java).apply {
                    addTitleQuery(searchString, this)
                }.limit(10).findAll()
                // The limit of 10 is applied before this null-title check, so the handler can
                // receive fewer than 10 areas even when more titled matches exist.
                for (area in matchedAreas) {
                    if (area.title != null) {
                        areaResults.add(
                            AreaSearchItem(
                                type = AreaSearchItemType.AREA,
                                apId = area.id,
                                displayTitle = area.title!!,
                                locationShort = area.parent?.title ?: "",
                                foundOffline = true,
                                top = area.t,
                                bottom = area.b,
                                right = area.r,
                                left = area.l
                            )
                        )
                    } else
                        Timber.d("Stripping area ${area.id} from search results due to blank title")
                }
            }
            // The list is handed over only after the Realm has been closed, and the handler always
            // runs on the main thread.
            withContext(Dispatchers.Main) {
                areaResultsHandler(areaResults)
            }
        }
    }

    suspend fun searchOnline(
        searchString: String,
        areaResultsHandler: (List<AreaSearchItem>) -> Unit,
        trailsGemsResultsHandler: (List<Scorable>) -> Unit
    ) {
        withContext(Dispatchers.IO) {
            try {
                // When apiClient is null, searchResults is null and neither handler is called.
                val searchResults = AppSession.Session.apiClient?.search(searchString)
                withContext(Dispatchers.Main) {
                    if (searchResults != null) {
                        // Only the first 5 areas are passed on. For example, 8 returned areas
                        // become the entries at indices 0 to 4, while trails and gems are passed
                        // on untrimmed.
                        areaResultsHandler(
                            // Only show first 5 areas
                            if (searchResults.areas.size > 5)
                                searchResults.areas.subList(
                                    0,
                                    5
                                )
                            else
                                searchResults.areas
                        )
                        trailsGemsResultsHandler(searchResults.scorables)
                    }
                }
            } catch (e: Exception) {
                // On any exception neither handler is called, so the caller keeps whatever it was
                // already showing.
                Timber.d("Error from search api: ${e.message}")
                // We don't pass empty results to the results handler
            }
        }
    }

    suspend fun searchTrailsGemsOffline(
        searchString: String,
        trailGemResultsHandler: (List<Scorable>) -> Unit
    ) {
        // The trail query starts immediately on its own thread and runs alongside the gem query
        // below. async holds the finished list until it is awaited.
        val trailsAsync = coroutineScope.async(trailDispatcher) {
            var trailScorables: MutableList<Scorable> = mutableListOf()
            getDataRealm(AppSession.Session).use { realm ->
                val trails: List<Trail> = realm.where<Trail>(Trail::class.java).apply {
                    addTitleQuery(searchString, this)
                }.sort("scoreAvg", Sort.DESCENDING).limit(100).findAll()
                for (trail in trails) {
                    val difficulty: TrailDifficulty = trailDifficulty(trail)
                    // Unlike areas, a trail with a null title is kept and shown with an empty
                    // title.
                    trailScorables.add(
                        TrailSearchItem(
                            apId = trail.id,
                            difficultyLevel = difficulty,
                            title = trail.title ?: "",
                            lengthInMiles = trail.length,
                            rating = trail.scoreAvg,
                            ratingCount = trail.scoreCount,
                            locationShort = trail.location,
                            top = trail.t,
                            bottom = trail.b,
                            right = trail.r,
                            left = trail.l,
                            foundOffline = true
                        )
                    )
                }
            }
            trailScorables
        }
        val appConfig = AppSession.Session.app
        // Without app config, or with gems disabled, only trails are delivered. They keep the
        // scoreAvg-descending order from the query, because the sort() below is skipped.
        if (appConfig == null || !appConfig.hasGems) {
            withContext(Dispatchers.Main) {
                trailGemResultsHandler(trailsAsync.await())
            }
            return
        }
        // withContext suspends this caller until the gem query returns, while trailsAsync may
        // still be running on its own thread.
        val gemSearchItems = withContext(gemDispatcher) {
            var scorables: MutableList<Scorable> = mutableListOf()
            getDataRealm(AppSession.Session).use { realm ->
                val gems: List<Gem> = realm.where<Gem>(Gem::class.java).apply {
                    addTitleQuery(searchString, this)
                }.sort("scoreAvg", Sort.DESCENDING).limit(100).findAll()
                scorables.addAll(gems.map { gem ->
                    GemSearchItem(
                        apId = gem.id,
                        rating = gem.scoreAvg,
                        ratingCount = gem.scoreCount,
                        title = "${gem.title}, ${gem.city}",
                        city = gem.city,
                        x = gem.x,
                        y = gem.y,
                        foundOffline = true
                    )
                })
            }
            scorables
        }
        // Trails and gems are merged into one sorted list
        val trailSearchItems = trailsAsync.await()
        // The trail list is mutable, so the gems are appended to it directly.
        trailSearchItems.addAll(gemSearchItems)
        // The merged list is ordered by Scorable's own comparison, not by the scoreAvg ordering
        // each query used.
        trailSearchItems.sort()
        withContext(Dispatchers.Main) {
            trailGemResultsHandler(trailSearchItems)
        }
    }

    private suspend fun <E> addTitleQuery(searchText: String, realmQuery: RealmQuery<E>) {
        when (val synMgr = synonymManager) {
            null -> realmQuery.contains(
                "title",
                searchText.trim(),
                Case.INSENSITIVE
            )
            else -> {
                // The text is split on spaces and hyphens without trimming. For example, "red-rock
                // trail" becomes ["red", "rock", "trail"].
                val words = searchText.toLowerCase().split(' ', '-')
                // Each inner list becomes one query group. For example, [["red", "crimson"],
                // ["rock"]] produces (title contains red OR crimson) AND (title contains rock),
                // because Realm joins consecutive groups with AND.
                val searchTerms = synMgr.expandSynonyms(words)
                // Every group must match; within a group any synonym may match
                searchTerms.forEach { termList ->
                    realmQuery.beginGroup().contains("title", termList.first(), Case.INSENSITIVE)
                    for (i in 1 until termList.size) {
                        realmQuery.or().contains("title", termList[i], Case.INSENSITIVE)
                    }
                    realmQuery.endGroup()
                }
            }
        }
    }
}
