/*
 * Turns a character's aliases, triggers, timers and variables into one JSON object stored under a
 * single Prefs key, and builds a fresh ScriptData back from it. load and save share the key
 * function and the field names. A field renamed in only one of them falls back to its default on
 * the next load and is lost at the save after that.
 */
package com.bravitix.client

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists a character's [ScriptData] in [Prefs] under `tools_<char>_<keySuffix>` as JSON, with
 * the field names ScriptIo's export uses.
 */
object ScriptStore {

    /**
     * Example: character "Rex" with suffix "scripts" is stored under tools_Rex_scripts, so each
     * suffix keeps its own script set per character.
     */
    private fun key(charName: String, keySuffix: String) = "tools_${charName}_$keySuffix"

    fun load(charName: String, keySuffix: String): ScriptData {
        val data = ScriptData()
        // A missing key yields an empty ScriptData rather than null, so callers always get lists
        // they can edit.
        val raw = Prefs.get().getString(key(charName, keySuffix), null) ?: return data
        // Text that isn't valid JSON is logged and also yields empty data; the stored string stays
        // as it is until the next save overwrites it.
        val obj = try { JSONObject(raw) } catch (e: Exception) {
            Log.get().logException("ScriptStore", "bad stored scripts for $charName", e)
            return data
        }
        // An entry without an id gets a new random UUID on every load, so its id stays stable only
        // once the data has been saved again. Other missing fields take the defaults given here,
        // such as enabled true.
        items(obj, "aliases") { o ->
            data.aliases.add(Alias(o.optString("id", UUID.randomUUID().toString()), o.optString("name"),
                o.optString("alias"), o.optString("commands"), o.optBoolean("enabled", true)))
        }
        items(obj, "triggers") { o ->
            data.triggers.add(Trigger(o.optString("id", UUID.randomUUID().toString()), o.optString("name"),
                o.optString("pattern"), o.optString("commands"), o.optBoolean("enabled", true),
                o.optBoolean("caseSensitive", false), o.optBoolean("isRegex", false)))
        }
        // A timer without intervalSec or type loads as a 60-second "repeat" timer.
        items(obj, "timers") { o ->
            data.timers.add(Timer(o.optString("id", UUID.randomUUID().toString()), o.optString("name"),
                o.optInt("intervalSec", 60), o.optString("type", "repeat"), o.optString("commands"),
                o.optBoolean("enabled", true)))
        }
        items(obj, "variables") { o ->
            data.variables.add(Variable(o.optString("id", UUID.randomUUID().toString()), o.optString("name"),
                o.optString("value")))
        }
        return data
    }

    fun save(charName: String, data: ScriptData, keySuffix: String) {
        val obj = JSONObject()
        // Each save writes all four arrays, even empty ones, and replaces the whole stored value.
        // Mapping a copy-on-write list walks a snapshot, so an edit made during the save shows up
        // only in the next save.
        obj.put("aliases", JSONArray(data.aliases.map { a ->
            JSONObject().put("id", a.id).put("name", a.name).put("alias", a.alias)
                .put("commands", a.commands).put("enabled", a.enabled)
        }))
        obj.put("triggers", JSONArray(data.triggers.map { t ->
            JSONObject().put("id", t.id).put("name", t.name).put("pattern", t.pattern)
                .put("commands", t.commands).put("enabled", t.enabled)
                .put("caseSensitive", t.caseSensitive).put("isRegex", t.isRegex)
        }))
        obj.put("timers", JSONArray(data.timers.map { tm ->
            JSONObject().put("id", tm.id).put("name", tm.name).put("intervalSec", tm.intervalSec)
                .put("type", tm.type).put("commands", tm.commands).put("enabled", tm.enabled)
        }))
        obj.put("variables", JSONArray(data.variables.map { v ->
            JSONObject().put("id", v.id).put("name", v.name).put("value", v.value)
        }))
        Prefs.get().putString(key(charName, keySuffix), obj.toString())
    }

    /**
     * A missing array adds nothing, and any element that isn't a JSON object is skipped instead of
     * failing the load.
     */
    private inline fun items(obj: JSONObject, name: String, each: (JSONObject) -> Unit) {
        val arr = obj.optJSONArray(name) ?: return
        for (i in 0 until arr.length()) each(arr.optJSONObject(i) ?: continue)
    }
}
