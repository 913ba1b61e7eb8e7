package com.bravitix.client

import java.io.File

/**
 * Reads the plugin folder's TinTin `*.tt` files. A disabled plugin's file ends in `.off` and is
 * skipped.
 */
object PluginStore {

    /**
     * Creates missing parent folders too; an existing path is left as it is, even when it is a
     * file.
     */
    fun ensureDirectory(dir: File) {
        if (!dir.exists()) dir.mkdirs()
    }

    /** Parses every `*.tt` file in [dir], in name order; a file that can't be read is skipped. */
    fun loadFrom(dir: File): List<TinTinPlugin> =
        (dir.listFiles { f -> f.isFile && f.name.endsWith(".tt") } ?: emptyArray())
            .sortedBy { it.name }
            .mapNotNull { f ->
                try { TinTinPluginParser.parse(f.nameWithoutExtension, f.readText()) } catch (e: Exception) {
                    // A file that fails to read or parse is logged and left out; the other plugins
                    // still load.
                    Log.get().logException("PluginStore", "read failed: ${f.name}", e)
                    null
                }
            }
}
