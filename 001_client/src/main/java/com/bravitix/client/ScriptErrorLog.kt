package com.bravitix.client

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Append-only log of script errors (load failures, Lua errors, imports). Nothing is written until
 * a file is installed.
 */
object ScriptErrorLog {
    @Volatile private var file: File? = null

    fun install(target: File) {
        file = target
    }

    /** Appends one timestamped line `time [category] message` to the installed file. */
    @Synchronized
    fun log(category: String, message: String) {
        // Until a file is installed, messages are dropped.
        val f = file ?: return
        val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        try {
            // The folder is made on every write, so a folder deleted meanwhile is recreated.
            f.parentFile?.mkdirs()
            f.appendText("$ts [$category] $message\n")
        } catch (e: Exception) {
            // A failed write is only logged; the caller never sees the exception.
            Log.get().logException("ScriptErrorLog", "write failed", e)
        }
    }
}
