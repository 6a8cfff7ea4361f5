/*
 * Keeps a two-way map between keys and values, so lookups work from either side. put drops any old
 * pairing of the key or the value, so each key has at most one value and each value at most one
 * key.
 */
package net.daldetra.apcore.map

import java.util.Collections

class MarkerCache<T, V> {
    fun getValue(item: T): V? = mCache[item]

    fun getKey(m: V): T? = mCacheReverse[m]

    fun put(item: T, m: V) {
        // A pairing either side had before is dropped, so both maps stay in step.
        mCache[item]?.let { mCacheReverse.remove(it) }
        // Example: after put(1, A), a call to put(2, A) removes key 1, leaving only 2 paired with
        // A in both maps.
        mCacheReverse[m]?.let { mCache.remove(it) }
        mCache[item] = m
        mCacheReverse[m] = item
    }

    fun values(): Collection<V> = mCache.values

    fun clear() {
        mCache.clear()
        mCacheReverse.clear()
    }

    fun containsKey(key: T): Boolean = mCache.containsKey(key)

    fun containsValue(value: V): Boolean = mCacheReverse.containsKey(value)

    private val mCache: MutableMap<T, V> = Collections.synchronizedMap(mutableMapOf<T, V>())
    private val mCacheReverse: MutableMap<V, T> = Collections.synchronizedMap(mutableMapOf<V, T>())
}
