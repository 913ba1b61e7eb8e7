package com.bravitix.client

import org.json.JSONObject

/**
 * Migrates persisted script JSON: bare `wait N` lines inside aliases/triggers/timers
 * → `#wait N` (bare `wait ...` doesn't parse as a directive; only `#wait` does).
 *
 * Returns the number of commands rewritten. Idempotent: an already rewritten `#wait`
 * is not matched again.
 */
class ScriptStoreRewriter(private val prefs: KeyValueStore) {

    /**
     * Only a whole command matches: `wait N` at the start of the block or after `;`, a newline or
     * `{`, and ending there too, so "#wait 2" and "say I'll wait 5 min" never match. A fraction
     * such as "wait 1.5" keeps the whole number.
     */
    private val bareWaitRe = Regex("""(^|[;\n{])(\s*)wait\s+(\d+(?:\.\d+)?)(?=\s*(?:$|[;\n}]))""", RegexOption.IGNORE_CASE)

    /** Rewrites any persisted trigger/alias/timer whose command block has a bare `wait N`
     *  line to `#wait N`. Returns the number of commands changed, or 0 if the stored
     *  value is missing or not valid JSON. */
    fun rewriteWaitsIn(key: String): Int {
        val s = prefs.getString(key, null) ?: return 0
        return try {
            val obj = JSONObject(s)
            var changed = 0
            changed += rewriteArrayCommands(obj, "aliases")
            changed += rewriteArrayCommands(obj, "triggers")
            changed += rewriteArrayCommands(obj, "timers")
            // Writes back only when something changed, so a clean store costs no write.
            if (changed > 0) prefs.putString(key, obj.toString())
            changed
        } catch (_: Exception) { 0 }
    }

    private fun rewriteArrayCommands(obj: JSONObject, arrName: String): Int {
        val arr = obj.optJSONArray(arrName) ?: return 0
        var changed = 0
        for (i in 0 until arr.length()) {
            // Entries that aren't objects, or that have no "commands" string, are skipped.
            val item = arr.optJSONObject(i) ?: continue
            val cmds = item.optString("commands", null) ?: continue
            val newCmds = bareWaitRe.replace(cmds) { "${it.groupValues[1]}${it.groupValues[2]}#wait ${it.groupValues[3]}" }
            if (newCmds != cmds) {
                item.put("commands", newCmds)
                // Counts commands, not matches: a block with three bare waits adds 1.
                changed++
            }
        }
        return changed
    }
}
