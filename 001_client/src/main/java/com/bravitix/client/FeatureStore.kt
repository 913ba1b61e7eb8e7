package com.bravitix.client

import org.json.JSONArray

/**
 * Loads and saves which [GameFeature]s are enabled for a given character. Feature toggles are
 * stored in preferences under a key built from character name, host and port.
 */
object FeatureStore {

    /**
     * Default enabled features for a given game. When [isBraviTix] is true, all features are enabled
     * (opt-out behavior). For all other games, all features are disabled by default.
     */
    fun getDefaultFeatures(isBraviTix: Boolean): Set<GameFeature> {
        return if (isBraviTix) {
            setOf(
                GameFeature.VITALS,
                GameFeature.COMBO,
                GameFeature.OPPONENT_BAR,
                GameFeature.QUICK_ACTIONS,
                GameFeature.DEFAULT_CHANNELS,
                GameFeature.STATS_TAB,
                GameFeature.AFFECTS_TAB,
                GameFeature.ROOM_TAB,
                GameFeature.DRAGONBALL_AUTO_WISH,
                GameFeature.FLAME_OVERLAY,
                GameFeature.DPS_TRACKER,
            )
        } else {
            emptySet()
        }
    }

    /**
     * Load enabled features for [charName] on [host]:[port]. Returns defaults based on whether
     * the game is CK MUD (all on) or another game (all off) on first-time load or when the
     * stored value can't be parsed.
     */
    fun load(charName: String, host: String, port: Int): Set<GameFeature> {
        val key = "features_${charName}_${host}_$port"
        // The CK MUD check compares the lowercased host exactly, so a subdomain or a trailing dot
        // gets the all-off defaults.
        val json = Prefs.get().getString(key, null) ?: return getDefaultFeatures(host.lowercase() == "bravitix.com")
        return try {
            // A stored value that is not a JSON array falls through to the outer catch and yields
            // defaults, not an empty set.
            val jsonArray = JSONArray(json)
            (0 until jsonArray.length()).mapNotNull { idx ->
                try {
                    // Names that no longer match an enum constant are dropped one by one, so
                    // removing a constant keeps the rest of the saved toggles.
                    GameFeature.valueOf(jsonArray.getString(idx))
                } catch (e: Exception) {
                    null
                }
            }.toSet()
        } catch (e: Exception) {
            Log.get().logException("FeatureStore", "load failed for $key", e)
            getDefaultFeatures(host.lowercase() == "bravitix.com")
        }
    }

    /**
     * Save the enabled features for [charName] on [host]:[port].
     */
    fun save(charName: String, host: String, port: Int, features: Set<GameFeature>) {
        val key = "features_${charName}_${host}_$port"
        val jsonArray = JSONArray()
        features.forEach { jsonArray.put(it.name) }
        // Saving an empty set stores "[]", which later loads as no features rather than the
        // defaults.
        Prefs.get().putString(key, jsonArray.toString())
    }

    /**
     * Save feature names for [charName] on [host]:[port].
     */
    fun saveCharacterFeatures(charName: String, host: String, port: Int, enabledFeatureNames: Set<String>) {
        // Uses the same key format as load and save; the names are stored unchecked, and unknown
        // ones are skipped on load.
        val key = "features_${charName}_${host}_$port"
        val jsonArray = JSONArray()
        enabledFeatureNames.forEach { jsonArray.put(it) }
        Prefs.get().putString(key, jsonArray.toString())
    }
}
