/*
 * Tracks per-host speaker colours: palette indices handed out round-robin, optional ARGB
 * overrides, and a short list of picked colours with the most recent first. loadOrInit fills an
 * in-memory Cache for each lowercased host from a JSON string in Prefs on first use. persist
 * rewrites that whole string after each change. Public methods are synchronized, so the shared
 * cacheByHost map is touched only under the object lock.
 */
package com.bravitix.client

import java.util.ArrayList
import java.util.HashMap
import org.json.JSONArray
import org.json.JSONObject

object UserColorStore {
    /**
     * Lowercasing here matches the lowercased cache key, so differences in host case never split
     * the stored data.
     */
    private fun key(host: String): String = "user_colors_${host.lowercase()}"

    private data class Cache(
        val map: MutableMap<String, Int>,
        var nextIndex: Int,
        val overrides: MutableMap<String, Int>,
        val recents: MutableList<Int>
    )

    private val cacheByHost: MutableMap<String, Cache> = HashMap()
    private const val MAX_ENTRIES = 256
    private const val MAX_RECENTS = 7

    @Synchronized
    fun assign(host: String?, speaker: String, paletteSize: Int): Int {
        // Unusable input yields 0, which is the same value as a real first palette index.
        if (host.isNullOrBlank() || speaker.isBlank() || paletteSize <= 0) return 0
        val cache = loadOrInit(host)
        val key = speaker.lowercase()
        val existing = cache.map[key]
        // The modulo keeps an older index in range if the palette has since shrunk.
        if (existing != null) return existing % paletteSize
        // Round-robin: with nextIndex 5 and paletteSize 4, the speaker gets 1 and nextIndex
        // becomes 6, so indices wrap instead of growing.
        val newIndex = (cache.nextIndex % paletteSize)
        cache.map[key] = newIndex
        cache.nextIndex += 1
        // Past the cap, new assignments stay in memory only
        if (cache.map.size <= MAX_ENTRIES) persist(host, cache)
        return newIndex
    }

    @Synchronized
    fun getOverrideArgb(host: String?, speaker: String): Int? {
        if (host.isNullOrBlank() || speaker.isBlank()) return null
        return loadOrInit(host).overrides[speaker.lowercase()]
    }

    @Synchronized
    fun setOverrideArgb(host: String?, speaker: String, argb: Int?) {
        if (host.isNullOrBlank() || speaker.isBlank()) return
        val cache = loadOrInit(host)
        val k = speaker.lowercase()
        // A null colour clears the override instead of storing one.
        if (argb == null) cache.overrides.remove(k) else cache.overrides[k] = argb
        persist(host, cache)
    }

    @Synchronized
    fun getRecentColors(host: String?): List<Int> {
        if (host.isNullOrBlank()) return emptyList()
        return loadOrInit(host).recents.toList()
    }

    @Synchronized
    fun addRecentColor(host: String?, argb: Int) {
        if (host.isNullOrBlank()) return
        val cache = loadOrInit(host)
        // Removing the colour first moves a reused colour to the front instead of duplicating it.
        cache.recents.remove(argb)
        cache.recents.add(0, argb)
        while (cache.recents.size > MAX_RECENTS) cache.recents.removeAt(cache.recents.size - 1)
        persist(host, cache)
    }

    private fun loadOrInit(host: String): Cache {
        val h = host.lowercase()
        // Until reset, only the first call for a host reads Prefs; later calls share and mutate
        // the same Cache.
        cacheByHost[h]?.let { return it }
        val raw = Prefs.get().getString(key(host), null)
        val entries: MutableMap<String, Int> = HashMap()
        val overrides: MutableMap<String, Int> = HashMap()
        val recents: MutableList<Int> = ArrayList()
        var next = 0
        if (!raw.isNullOrEmpty()) {
            try {
                val root = JSONObject(raw)
                val speakers = root.optJSONObject("speakers") ?: JSONObject()
                for (k in speakers.keys()) {
                    entries[k] = speakers.optInt(k, 0)
                }
                val ov = root.optJSONObject("overrides") ?: JSONObject()
                for (k in ov.keys()) {
                    overrides[k] = ov.optInt(k, 0)
                }
                val rec = root.optJSONArray("recents")
                if (rec != null) {
                    for (i in 0 until rec.length()) {
                        recents.add(rec.optInt(i, 0))
                    }
                }
                // Without a stored counter, next starts after the existing entries; for example,
                // three speakers give 3.
                next = root.optInt("next", entries.size)
            } catch (e: Exception) {
                // Bad JSON discards everything read so far, and the host starts empty.
                entries.clear()
                overrides.clear()
                recents.clear()
                next = 0
            }
        }
        val cache = Cache(entries, next, overrides, recents)
        cacheByHost[h] = cache
        return cache
    }

    private fun persist(host: String, cache: Cache) {
        val speakers = JSONObject()
        for ((k, v) in cache.map) speakers.put(k, v)
        val overrides = JSONObject()
        for ((k, v) in cache.overrides) overrides.put(k, v)
        val recents = JSONArray()
        for (v in cache.recents) recents.put(v)
        val root = JSONObject()
        root.put("speakers", speakers)
        root.put("next", cache.nextIndex)
        root.put("overrides", overrides)
        root.put("recents", recents)
        Prefs.get().putString(key(host), root.toString())
    }

    @Synchronized
    fun reset(host: String) {
        // Dropping the cached entry forces the next call to reload from Prefs, which now has no
        // entry, so indexing restarts at 0.
        val h = host.lowercase()
        cacheByHost.remove(h)
        Prefs.get().remove(key(host))
    }
}
