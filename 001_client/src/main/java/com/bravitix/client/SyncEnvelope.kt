package com.bravitix.client

import org.json.JSONObject

/**
 * Platform-neutral export/import envelope for synced settings.
 *
 * Format v2 groups keys into categories with tagged scalar values. This type is
 * pure (JSON + predicates, no Android deps). It reads/writes the installed
 * app's prefs through the KeyValueStore seam.
 */
object SyncEnvelope {

    /** Category ids serialized into the envelope. */
    enum class Category(val id: String, val label: String, val defaultOn: Boolean) {
        SCRIPTS("scripts", "Scripts (aliases / triggers / timers)", true),
        CHANNELS("channels", "Channels & popups", true),
        THEMES("themes", "Themes (custom library + selections)", true),
        SETTINGS("settings", "Game settings & features", true),
        DEVICE("device", "Device layout (fonts, joystick, window)", false);

        companion object { fun byId(id: String) = entries.firstOrNull { it.id == id } }
    }

    const val FORMAT_VERSION = 2
    const val SLOT_PREFS = "prefs.json"
    const val SLOT_PLUGIN_PREFIX = "plugin."

    /* ── DENYLIST (security boundary) ──
       Keys matched here never ride a backup nor get overwritten on import.
       Exact names plus lowercase substrings, so future secrets are caught by
       name. Enforced by categoryOf (export) AND apply (import). */
    private val DENY_EXACT = setOf(
        "desktop_profiles",          // desktop networking profiles
        "plugin_folder_tree_uri",    // device folder URI (not portable)
    )

    private val DENY_SUBSTRINGS = listOf(
        "websync",
        "password", "passwd",
        "token",
        "secret",
        "credential",
    )

    fun denied(key: String): Boolean {
        // Exact names are compared case-sensitively; the substring list is matched against the
        // lowercased key, so "API_Token" is denied.
        if (key in DENY_EXACT) return true
        val k = key.lowercase()
        return DENY_SUBSTRINGS.any { k.contains(it) }
    }

    /* ── Bucketing: explicit prefixes; an unknown key is SKIPPED (not probed),
       so a denied key is also never admitted even when bucketed. ── */
    fun categoryOf(key: String): Category? = when {
        denied(key) -> null
        // Checks run top to bottom, so denial always wins over any prefix, and a key matching
        // several prefixes takes the first category.
        key.startsWith("tools_") || key.startsWith("zs_state_") -> Category.SCRIPTS
        key.startsWith("custom_channels_") || key.startsWith("popup_channels_")
            || key.startsWith("notif_channels_") -> Category.CHANNELS
        key == "custom_themes_v1" || key.startsWith("ui_theme_id")
            || key.startsWith("android_theme_id") -> Category.THEMES
        key.startsWith("features_") || key.startsWith("gag_prompt_") || key == "repeat_mode"
            || key == "pref_echo_input"
            || key == "sessions_list" || key == "active_session_index" -> Category.SETTINGS
        key.startsWith("font_size_") || key.startsWith("joystick_")
            || key.startsWith("desktop_window_") || key.startsWith("ui_panels_")
            || key == "pref_keep_screen_on" || key == "pref_background_connection"
            || key == "plugin_dir_override" -> Category.DEVICE
        else -> null   // unbucketed → skipped (filtering is mandatory; default DENY)
    }

    /**
     * Build the DISPLAY envelope from a store dump for the categories the user
     * selected. Arbitrary scalars are admitted via runtime-type → a tagged
     * `{t,v}` so Float/Int/Long keep their type and String '42' never
     * collides with Int 42. Denied and unselected-category keys never enter.
     */
    fun build(
        storeDump: Map<String, Any?>,
        selected: Set<Category>,
        platform: String,
        clientVersion: String,
        exportedAtIso: String,
    ): String {
        val cats = JSONObject()
        for ((key, value) in storeDump) {
            // Null values are dropped before bucketing, so an export never carries a key whose
            // stored value is null.
            if (value == null) continue
            val cat = categoryOf(key) ?: continue   // skips denied + unbucketed
            if (cat !in selected) continue
            // A category object is created lazily on its first admitted key, so unselected or
            // empty categories never appear in the output.
            val bucket = cats.optJSONObject(cat.id) ?: JSONObject().also { cats.put(cat.id, it) }
            // Double shares the "f" tag with Float, so it decodes back as Float and loses
            // precision beyond Float range and digits.
            bucket.put(key, when (value) {
                is Boolean -> JSONObject().put("t", "b").put("v", value)
                is Int -> JSONObject().put("t", "i").put("v", value)
                is Long -> JSONObject().put("t", "l").put("v", value)
                is Float -> JSONObject().put("t", "f").put("v", value)
                is Double -> JSONObject().put("t", "f").put("v", value)
                is String -> JSONObject().put("t", "s").put("v", value)
                else -> JSONObject().put("t", "s").put("v", value.toString())
            })
        }
        return JSONObject()
            .put("formatVersion", FORMAT_VERSION)
            .put("exportedAt", exportedAtIso)
            .put("platform", platform)
            .put("clientVersion", clientVersion)
            .put("categories", cats)
            .toString()
    }

    data class Parsed(
        val platform: String,
        val clientVersion: String,
        val exportedAt: String,
        /** category → key → decoded value; only ADMITTED categories/keys. */
        val categories: Map<Category, Map<String, Any>>,
    ) { val totalKeys: Int get() = categories.values.sumOf { it.size } }

    /** Decode one tagged `{t,v}` scalar (or a legacy raw v1 scalar) to Any. */
    private fun decode(value: Any?): Any? {
        // Only a JSONObject holding both "t" and "v" counts as tagged; an unknown tag decodes to
        // null and the key is dropped.
        if (value is JSONObject && value.has("t") && value.has("v")) {
            return when (value.optString("t")) {
                "b" -> value.optBoolean("v")
                "i" -> value.optInt("v")
                "l" -> value.optLong("v")
                "f" -> value.optDouble("v").toFloat()
                "s" -> value.optString("v")
                else -> null
            }
        }
        // Legacy v1 plain scalars (already typed by JSONObject).
        return when (value) {
            // Legacy numbers that are neither Int nor Long, such as 1.5 parsed as Double, become
            // Float to match what v2 stores.
            null, JSONObject.NULL -> null
            is Boolean, is Int, is Long, is String -> value
            is Number -> value.toFloat()
            else -> value.toString()
        }
    }

    /** Decode + ADMIT (or skip) one key into `out`. Denied/unmapped keys drop. */
    private fun admit(
        out: MutableMap<Category, MutableMap<String, Any>>,
        key: String,
        rawValue: Any?,
    ) {
        // Decoding runs before bucketing, so an undecodable value drops its key even when the key
        // is admissible.
        val v = decode(rawValue) ?: return
        // The bucket is recomputed from the key, not taken from the category id in the file, so a
        // key placed under the wrong category still lands in its mapped one.
        val cat = categoryOf(key) ?: return   // skips denied + unbucketed
        out.getOrPut(cat) { LinkedHashMap() }[key] = v
    }

    /**
     * Parse, accepting FORMAT v1 (legacy flat `keys`, auto-bucketed via the
     * mapping) AND v2 (`categories` + tagged scalars). Null on garbage or a
     * missing version/section.
     */
    fun parse(raw: String): Parsed? {
        val o = try { JSONObject(raw) } catch (_: Throwable) { return null }
        // A missing or non-numeric version reads as -1 and is rejected; any version of 2 or more
        // is parsed with the v2 layout.
        val ver = o.optInt("formatVersion", -1)
        if (ver < 1) return null
        val out = LinkedHashMap<Category, MutableMap<String, Any>>()
        if (ver == 1) {
            val keys = o.optJSONObject("keys") ?: return null
            val keyIt = keys.keys()
            while (keyIt.hasNext()) { val k = keyIt.next(); admit(out, k, keys.opt(k)) }
        } else {
            val cats = o.optJSONObject("categories") ?: return null
            val catIt = cats.keys()
            while (catIt.hasNext()) {
                val catId = catIt.next()
                // A category entry that is not an object is skipped and the others are still read;
                // an unknown category id is not itself rejected.
                val bucket = cats.optJSONObject(catId) ?: continue
                val kIt = bucket.keys()
                while (kIt.hasNext()) { val k = kIt.next(); admit(out, k, bucket.opt(k)) }
            }
        }
        // Missing header fields fall back to "?", so a file needs only a version and its section
        // to parse.
        return Parsed(o.optString("platform", "?"), o.optString("clientVersion", "?"),
            o.optString("exportedAt", "?"), out)
    }

    /**
     * Merge the admitted keys into the live store for the selected categories.
     * DENYLIST re-checked HERE (even selected categories) so a secret can never
     * be clobbered. Values are stored by their decoded type.
     */
    fun apply(parsed: Parsed, selected: Set<Category>, store: KeyValueStore) {
        for ((cat, keys) in parsed.categories) {
            if (cat !in selected) continue
            for ((key, value) in keys) {
                // This repeats the check in categoryOf, so a Parsed built by other code still
                // cannot write a denied key.
                if (denied(key)) continue
                when (value) {
                    is Boolean -> store.putBoolean(key, value)
                    is Int -> store.putInt(key, value)
                    is Long -> store.putLong(key, value)
                    is Float -> store.putFloat(key, value)
                    is Double -> store.putFloat(key, value.toFloat())
                    else -> store.putString(key, value.toString())
                }
            }
        }
    }
}
