/*
 * Expands search subjects into groups of synonyms, using a list of groups fetched from the API and
 * cached as JSON in shared preferences. expandSynonyms asks getSynonyms about each non-empty
 * subject. When a week has passed since lastSynced, getSynonyms runs syncSynonyms on the IO
 * dispatcher, then lazily parses the stored JSON into synonymMap through loadSynonyms. Because
 * lastSynced starts at 0, each instance's first lookup attempts a sync.
 */
package net.daldetra.aputils.search

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.daldetra.aputils.api.ApiError
import net.daldetra.aputils.api.BaseApi
import org.json.JSONArray

class SynonymManager(val context: Context, val api: BaseApi) {
    // one week in milliseconds
    private val syncInterval = 604800000
    /**
     * Maps each word to the whole group it belongs to. It is null until first loaded and is
     * replaced after each successful sync.
     */
    private var synonymMap: Map<String, Array<String>>? = null
    private var lastSynced = 0L

    private fun syncSynonyms() {
        try {
            val json = api.synonymsJson
            val prefs = prefs ?: return
            lastSynced = System.currentTimeMillis()
            prefs
                .edit()
                .putString("net.daldetra.Synonyms", json)
                .putLong("net.daldetra.SynonymsLastSynced", lastSynced)
                .apply()
            synonymMap = loadSynonyms()
        } catch (e: ApiError) {
            timber.log.Timber.d(e)
        }
    }

    private val prefs: SharedPreferences?
        get() = context
            .getSharedPreferences("net.daldetra.sharedprefs", Context.MODE_PRIVATE)

    private fun loadSynonyms(): Map<String, Array<String>> {
        val result = mutableMapOf<String, Array<String>>()
        val prefs = prefs
        prefs?.getString("net.daldetra.Synonyms", null)
            ?.let { synonymArray ->
                val synonyms = JSONArray(synonymArray)
                for (i in 0 until synonyms.length()) {
                    val synonym = synonyms.getJSONArray(i)
                    val synonymStrings = Array(synonym.length()) { "" }
                    for (index in synonymStrings.indices) {
                        synonymStrings[index] = synonym.getString(index)
                    }
                    // Every word in a group keys the same array, so any member returns the full
                    // group, itself included. A word listed in two groups keeps the later one.
                    synonymStrings.forEach { key ->
                        result[key] = synonymStrings
                    }
                }
            }
        return result
    }

    private suspend fun getSynonyms(subject: String): Array<String>? {
        if (lastSynced + syncInterval < System.currentTimeMillis()) {
            // Set before syncing, so a failed sync waits another week before retrying.
            lastSynced = System.currentTimeMillis()
            withContext(Dispatchers.IO) {
                try {
                    syncSynonyms()
                } catch (e: Exception) {
                    timber.log.Timber.i("Error syncing synonyms: $e")
                }
            }
        }

        if (synonymMap == null) {
            synonymMap = loadSynonyms()
        }

        return synonymMap?.get(subject)
    }

    suspend fun expandSynonyms(subjects: List<String>): List<Array<String>> {
        val expanded = mutableListOf<Array<String>>()
        subjects.forEach { subject ->
            if (!subject.isEmpty()) {
                val synonyms = getSynonyms(subject)
                if (synonyms != null) {
                    expanded.add(synonyms)
                } else {
                    // A subject with no group becomes a one-element array, so the output has one
                    // entry per non-empty subject, in input order.
                    expanded.add(arrayOf(subject))
                }
            }
        }
        return expanded
    }
}
