/*
 * Saves a character's custom channel list as one JSON object under a per-character preferences
 * key, and reads it back as CustomChannel values. The save and load calls must build the same key
 * from the same name and suffix, or the stored list is not found.
 */
package com.bravitix.client

import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists and loads CustomChannel definitions from SharedPreferences.
 * Keyed by character name plus an optional suffix so channels are character-specific.
 */
object ChannelStore {
    /**
     * An empty suffix drops the trailing part of the key, so name "Bob" gives custom_channels_Bob,
     * while suffix "alt" gives custom_channels_Bob_alt.
     */
    private fun key(charName: String, keySuffix: String = ""): String {
        return if (keySuffix.isNotEmpty()) "custom_channels_${charName}_$keySuffix" else "custom_channels_$charName"
    }

    fun load(charName: String, keySuffix: String = ""): List<CustomChannel> {
        // A missing entry returns an empty list without logging anything.
        val json = Prefs.get().getString(key(charName, keySuffix), null) ?: return emptyList()
        return try {
            val obj = JSONObject(json)
            val arr = obj.getJSONArray("customChannels")
            val list = mutableListOf<CustomChannel>()
            for (i in 0 until arr.length()) {
                val ch = arr.getJSONObject(i)
                // If any entry lacks id, name, patternString or createdAt, the lookup throws and
                // the whole list is discarded; only enabled falls back to true.
                list.add(CustomChannel(
                    id = ch.getString("id"),
                    name = ch.getString("name"),
                    patternString = ch.getString("patternString"),
                    createdAt = ch.getLong("createdAt"),
                    enabled = ch.optBoolean("enabled", true)
                ))
            }
            list
        } catch (e: Exception) { Log.get().logException("ChannelStore", "load failed for $charName/$keySuffix", e); emptyList() }
    }

    fun save(charName: String, channels: List<CustomChannel>, keySuffix: String = "") {
        val arr = JSONArray()
        for (ch in channels) {
            arr.put(JSONObject().apply {
                put("id", ch.id)
                put("name", ch.name)
                put("patternString", ch.patternString)
                put("createdAt", ch.createdAt)
                put("enabled", ch.enabled)
            })
        }
        val json = JSONObject().apply { put("customChannels", arr) }
        Prefs.get().putString(key(charName, keySuffix), json.toString())
    }
}
