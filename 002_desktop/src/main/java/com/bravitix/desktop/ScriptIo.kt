/*
 * Moves a session's aliases, triggers and timers between the script engine's in-memory lists and a
 * user-chosen JSON file. Export checks that there is something to write, builds the JSON object
 * with pack, asks for a path in a save dialog and writes the text indented. Import reads and
 * parses the file with the three parse functions and shows the counts and source in a confirmation
 * dialog. Only after the user confirms does it replace the engine's lists and save them through
 * ScriptStore. Both entry points return cancellation, file-read and JSON-parse problems as a
 * failed Result.
 */
package com.bravitix.desktop

import com.bravitix.client.Alias
import com.bravitix.client.GameSession
import com.bravitix.client.Log
import com.bravitix.client.ScriptStore
import com.bravitix.client.Timer
import com.bravitix.client.Trigger
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.swing.JFileChooser
import javax.swing.JOptionPane
import javax.swing.filechooser.FileNameExtensionFilter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Import / export of a character's full script pack (aliases +
 * triggers + timers) as portable JSON.
 *
 * Unknown attrs on the input file are ignored. Ids are kept on
 * import; entries without one get a fresh UUID.
 */
object ScriptIo {

    /** Show a save dialog, write the character's script pack to disk.
     *  Default file name is `<character>_<host_underscores>_<port>.json`. */
    fun exportScripts(session: GameSession): Result<File> {
        val data = session.scriptEngine.data
        // The export is refused only when all three lists are empty, and this happens before any
        // dialog opens; a pack holding a single timer still goes through.
        if (data.aliases.isEmpty() && data.triggers.isEmpty() && data.timers.isEmpty()) {
            return Result.failure(IllegalStateException("No scripts to export"))
        }
        val host = session.host
        val port = session.port
        // The pack is built before the dialog is shown, so it captures the scripts as they are at
        // this moment.
        val out = pack(session)
        // Example: with charName "Hero", host "a.b.c" and port 4000, the suggested file name is
        // "Hero_a_b_c_4000.json".
        val safeHost = host.replace('.', '_')
        val suggested = "${session.charName}_${safeHost}_${port}.json"
        val chooser = JFileChooser().apply {
            dialogTitle = "Export scripts"
            fileFilter = FileNameExtensionFilter("BraviTix script export (.json)", "json")
            selectedFile = File(suggested)
        }
        if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
            return Result.failure(CancellationException("User cancelled"))
        }
        var target = chooser.selectedFile
        // ".json" is added only when the chosen name has no extension at all, so "pack" becomes
        // "pack.json" while "pack.txt" is kept as typed.
        if (target.extension.isEmpty()) target = File(target.path + ".json")
        return try {
            // toString(2) indents nested values by two spaces. The length is read after the write,
            // so the logged size is the size on disk.
            target.writeText(out.toString(2))
            Log.get().log("Export", "Wrote ${target.length()} bytes to ${target.path}")
            Result.success(target)
        } catch (e: Exception) {
            Log.get().logException("Export", "writeText failed", e)
            Result.failure(e)
        }
    }

    /** The character's script pack, as [exportScripts] writes it. */
    internal fun pack(session: GameSession): JSONObject {
        val data = session.scriptEngine.data
        val host = session.host
        val port = session.port
        // The keys written here must match the keys the parse functions read back. "version" is
        // always 1, and importScripts never reads it.
        return JSONObject().apply {
            put("character", session.charName)
            put("host", host)
            put("port", port)
            put("version", 1)
            put("aliases", JSONArray().apply {
                data.aliases.forEach { a ->
                    put(JSONObject().apply {
                        put("id", a.id); put("name", a.name); put("alias", a.alias)
                        put("commands", a.commands); put("enabled", a.enabled)
                    })
                }
            })
            put("triggers", JSONArray().apply {
                data.triggers.forEach { t ->
                    put(JSONObject().apply {
                        put("id", t.id); put("name", t.name); put("pattern", t.pattern)
                        put("commands", t.commands); put("enabled", t.enabled)
                        put("caseSensitive", t.caseSensitive); put("isRegex", t.isRegex)
                    })
                }
            })
            put("timers", JSONArray().apply {
                data.timers.forEach { tm ->
                    put(JSONObject().apply {
                        // parseTimers falls back to 60 for a missing intervalSec and to "repeat"
                        // for a missing type; export writes both values exactly as they are.
                        put("id", tm.id); put("name", tm.name); put("intervalSec", tm.intervalSec)
                        put("type", tm.type); put("commands", tm.commands); put("enabled", tm.enabled)
                    })
                }
            })
        }
    }

    /** Counts of aliases, triggers and timers read from an imported file. */
    data class ImportSummary(val aliases: Int, val triggers: Int, val timers: Int)

    /** Pick a JSON script pack from disk and, after confirmation, replace the
     *  character's scripts with it and save them. */
    fun importScripts(session: GameSession): Result<ImportSummary> {
        val chooser = JFileChooser().apply {
            dialogTitle = "Import scripts"
            fileFilter = FileNameExtensionFilter("BraviTix script export (.json)", "json")
        }
        if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
            return Result.failure(CancellationException("User cancelled"))
        }
        val src = chooser.selectedFile
        /**
         * A read failure returns the original exception. A parse failure below is wrapped in an
         * IllegalArgumentException that carries the parser's message.
         */
        val raw = try { src.readText() } catch (e: Exception) { return Result.failure(e) }
        val obj = try { JSONObject(raw) } catch (e: Exception) {
            return Result.failure(IllegalArgumentException("File isn't valid JSON: ${e.message}"))
        }
        /**
         * optJSONArray gives null when a key is absent or is not an array, and the parsers turn
         * null into an empty list. So a file with no "timers" key clears every timer once the user
         * confirms.
         */
        val aliases = parseAliases(obj.optJSONArray("aliases"))
        val triggers = parseTriggers(obj.optJSONArray("triggers"))
        val timers = parseTimers(obj.optJSONArray("timers"))
        val summary = ImportSummary(aliases.size, triggers.size, timers.size)

        /**
         * The character, host and port fall back to "(unknown)", "?" and 0. They are used only for
         * display and are never compared with the current session.
         */
        val confirm = JOptionPane.showConfirmDialog(
            null,
            "Import this file?\n\n" +
                "  Source: ${obj.optString("character", "(unknown)")} @ " +
                "${obj.optString("host", "?")}:${obj.optInt("port", 0)}\n\n" +
                "  Aliases:  ${summary.aliases}\n" +
                "  Triggers: ${summary.triggers}\n" +
                "  Timers:   ${summary.timers}\n\n" +
                "This will REPLACE the existing scripts for ${session.charName}.",
            "Import scripts",
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.WARNING_MESSAGE,
        )
        if (confirm != JOptionPane.OK_OPTION) {
            return Result.failure(CancellationException("User declined"))
        }
        /**
         * The existing list objects are cleared and refilled in place rather than replaced.
         * Nothing has changed up to this point, so declining at the dialog leaves the scripts as
         * they were.
         */
        val d = session.scriptEngine.data
        d.aliases.clear(); d.aliases.addAll(aliases)
        d.triggers.clear(); d.triggers.addAll(triggers)
        d.timers.clear(); d.timers.addAll(timers)
        /**
         * The pack is saved under the current session's charName and persistence suffix, not under
         * the character named in the file.
         */
        ScriptStore.save(session.charName, d, session.persistenceKeySuffix())
        Log.get().log("Import", "Loaded ${summary.aliases}/${summary.triggers}/${summary.timers} from ${src.path}")
        return Result.success(summary)
    }

    internal fun parseAliases(arr: JSONArray?): List<Alias> {
        if (arr == null) return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                // Array elements that are not JSON objects are skipped, so the counts can be
                // smaller than the array length. Example: [{"alias":"k"}, 5] yields one Alias with
                // a fresh UUID, an empty name and empty commands, and enabled set to true.
                val o = arr.optJSONObject(i) ?: continue
                add(
                    Alias(
                        id       = o.optString("id", UUID.randomUUID().toString()),
                        name     = o.optString("name", ""),
                        alias    = o.optString("alias", ""),
                        commands = o.optString("commands", ""),
                        enabled  = o.optBoolean("enabled", true),
                    )
                )
            }
        }
    }
    /**
     * Same skipping and defaults as parseAliases; caseSensitive and isRegex default to false when
     * absent.
     */
    internal fun parseTriggers(arr: JSONArray?): List<Trigger> {
        if (arr == null) return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                add(
                    Trigger(
                        id            = o.optString("id", UUID.randomUUID().toString()),
                        name          = o.optString("name", ""),
                        pattern       = o.optString("pattern", ""),
                        commands      = o.optString("commands", ""),
                        enabled       = o.optBoolean("enabled", true),
                        caseSensitive = o.optBoolean("caseSensitive", false),
                        isRegex       = o.optBoolean("isRegex", false),
                    )
                )
            }
        }
    }
    /**
     * Same skipping as the other parsers; an intervalSec that cannot be read as an int falls back
     * to 60.
     */
    internal fun parseTimers(arr: JSONArray?): List<Timer> {
        if (arr == null) return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                add(
                    Timer(
                        id          = o.optString("id", UUID.randomUUID().toString()),
                        name        = o.optString("name", ""),
                        intervalSec = o.optInt("intervalSec", 60),
                        type        = o.optString("type", "repeat"),
                        commands    = o.optString("commands", ""),
                        enabled     = o.optBoolean("enabled", true),
                    )
                )
            }
        }
    }
}
