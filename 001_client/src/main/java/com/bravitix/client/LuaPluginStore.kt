package com.bravitix.client

import java.io.File
import kotlin.text.Charsets

/**
 * Loads Lua plugins from a folder into a [PluginEngine].
 */
object LuaPluginStore {

    /**
     * Counts are per-file differences, not totals; error is null on success.
     */
    data class LoadedPlugin(
        val fileName: String,
        val triggers: Int,
        val aliases: Int,
        val timers: Int,
        val error: String? = null,
    )

    /**
     * Reset [engine] and load every `*.lua` file under [folder] in alphabetical order.
     * Returns one [LoadedPlugin] per file, with the trigger/alias/timer deltas each file
     * contributed.
     */
    fun reload(folder: File, engine: PluginEngine): List<LoadedPlugin> {
        /**
         * Resets before the folder check, so a missing folder still leaves the engine empty.
         */
        engine.reset()
        if (!folder.exists() || !folder.isDirectory) return emptyList()
        /**
         * The suffix match ignores case, so "x.LUA" loads; sortedBy makes the load order
         * deterministic.
         */
        val files = folder.listFiles { _, name -> name.endsWith(".lua", ignoreCase = true) }
            ?.sortedBy { it.name } ?: return emptyList()
        return files.map { f ->
            val triggersBefore = engine.triggerCount
            val aliasesBefore = engine.aliasCount
            val timersBefore = engine.timerCount
            // A read failure records zeros and skips runFile, and is not written to
            // ScriptErrorLog.
            val source = runCatching { f.readText(Charsets.UTF_8) }
                .getOrElse { e ->
                    return@map LoadedPlugin(f.name, 0, 0, 0, "[Lua] read failed: ${e.message}")
                }
            // Counts are sampled around each file, so a file that registers 3 triggers reports 3
            // even after earlier files.
            val err = engine.runFile(source, f.name)
            if (err != null) ScriptErrorLog.log("load", "${f.name}: $err")
            LoadedPlugin(
                fileName = f.name,
                triggers = engine.triggerCount - triggersBefore,
                aliases = engine.aliasCount - aliasesBefore,
                timers = engine.timerCount - timersBefore,
                error = err,
            )
        }
    }
}
