package com.bravitix.client

import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-character channel preferences: order, visibility, and tracking.
 * Stored in SharedPreferences as JSON under key "channel_prefs_${charName}_${suffix}".
 */
object ChannelPrefs {

    /**
     * The name goes into the key unescaped, so an underscore in a name or suffix can make two
     * pairs share one key.
     */
    private fun key(charName: String, suffix: String): String = "channel_prefs_${charName}_${suffix}"

    data class Snapshot(
        val order: List<String>,        // channel names in display order
        val visible: Set<String>,       // names that are visible
        val tracked: Set<String>,        // names that are tracked
        val commandPrefixes: Map<String, String> = emptyMap(),  // name → command prefix
        val incomingPatterns: Map<String, String> = emptyMap()   // name → incoming pattern
    )

    /** Default visible set. */
    val DEFAULT_VISIBLE: Set<String> = setOf("OOC", "Group", "Say", "Tell", "Auction")

    fun load(charName: String, suffix: String, customChannels: List<String> = emptyList()): Snapshot {
        // Start from the canonical defaults list + any user-created channels, used when there's no saved blob.
        val defaults = ChannelDetector.DEFAULT_CHANNEL_NAMES + customChannels
        val raw = Prefs.get().getString(key(charName, suffix), null)
        /**
         * A null or empty stored value means nothing was saved yet, so all defaults start visible
         * and tracked.
         */
        if (raw.isNullOrEmpty()) {
            return Snapshot(defaults, DEFAULT_VISIBLE, DEFAULT_VISIBLE)
        }
        return try {
            val obj = JSONObject(raw)
            val savedOrder = jsonArrayToList(obj.optJSONArray("order"))
            val savedVis = jsonArrayToList(obj.optJSONArray("visible")).toSet()
            val savedTrk = jsonArrayToList(obj.optJSONArray("tracked")).toSet()
            val savedCmds = jsonObjectToMap(obj.optJSONObject("commandPrefixes"))
            val savedPats = jsonObjectToMap(obj.optJSONObject("incomingPatterns"))

            // Merge with defaults: include any default channels missing from the saved order
            val merged = savedOrder.toMutableList()
            // Channels added to the defaults or created later are appended after the saved order,
            // so a saved blob never hides them; saved order and duplicates are kept.
            for (ch in defaults) {
                if (ch !in merged) merged.add(ch)
            }
            // Visibility and tracking come only from the saved sets, so merged-in channels start
            // hidden and untracked.
            Snapshot(merged, savedVis, savedTrk, savedCmds, savedPats)
        } catch (_: Exception) {
            // Malformed JSON, or a non-string array element, discards the whole blob and falls
            // back to defaults rather than a partial snapshot.
            Snapshot(defaults, DEFAULT_VISIBLE, DEFAULT_VISIBLE)
        }
    }

    fun save(charName: String, suffix: String, snap: Snapshot) {
        val cmdObj = JSONObject()
        for ((ch, prefix) in snap.commandPrefixes) cmdObj.put(ch, prefix)
        val patObj = JSONObject()
        for ((ch, pat) in snap.incomingPatterns) patObj.put(ch, pat)

        val obj = JSONObject().apply {
            // Order is written as a list and the sets are flattened, so set order in storage is
            // not meaningful.
            put("order", JSONArray(snap.order))
            put("visible", JSONArray(snap.visible.toList()))
            put("tracked", JSONArray(snap.tracked.toList()))
            put("commandPrefixes", cmdObj)
            put("incomingPatterns", patObj)
        }
        Prefs.get().putString(key(charName, suffix), obj.toString())
    }

    // --- Helpers ---

    private fun jsonArrayToList(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        // getString throws on a missing or non-string element, which load turns into a full
        // fallback.
        return (0 until arr.length()).map { arr.getString(it) }
    }

    private fun jsonObjectToMap(obj: JSONObject?): Map<String, String> {
        if (obj == null) return emptyMap()
        val map = HashMap<String, String>(obj.length())
        val keys = obj.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            // A value that is not a string is converted to its string form rather than dropped.
            map[k] = obj.optString(k, "")
        }
        return map
    }
}
