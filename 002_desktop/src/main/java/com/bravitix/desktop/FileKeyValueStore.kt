package com.bravitix.desktop

import com.bravitix.client.KeyValueStore
import org.json.JSONObject
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Always-writable [KeyValueStore] backed by a plain JSON file.
 *
 * Location: portable-mode `prefs.json` beside the running jar/exe when one of
 * `portable.txt`, `prefs.json`, or `<AppName>.exe` exists in the containing
 * directory, otherwise per-user:
 *  - Windows: `%APPDATA%\CKMud\prefs.json`
 *  - macOS: `$HOME/Library/Application Support/BraviTix/prefs.json`
 *  - Linux: `${XDG_CONFIG_HOME:-$HOME/.config}/BraviTix/prefs.json`
 *
 * In portable mode [create] also mirrors every settings flush to the per-user
 * path, which is used to restore settings if the primary file is missing.
 *
 * Saves: a single daemon writer thread flushes the map to disk at most every
 * [WRITE_INTERVAL_MS] when it's dirty (coalescing bursts of changes into one
 * write), plus once from a shutdown hook so a clean exit never loses the last
 * change.
 */
class FileKeyValueStore(private val file: File, private val backupFile: File? = null) : KeyValueStore {

    private val data = mutableMapOf<String, Any>()
    private val dirty = AtomicBoolean(false)
    private val writeLock = Any()
    private val writerThread = Thread(::writerLoop, "bravitix-prefs-writer").apply { isDaemon = true; start() }

    init {
        load()
        Runtime.getRuntime().addShutdownHook(Thread { flush() })
    }

    private fun load() {
        if (loadFrom(file)) return
        val b = backupFile ?: return
        // Try restoring from the backup if the primary file could not be read.
        if (loadFrom(b)) {
            // The restored data is only in memory until written, so marking dirty makes the next
            // flush recreate the primary file from it.
            dirty.set(true) // trigger a flush so [file] gets recreated
            System.err.println("[FileKeyValueStore] restored settings from backup: ${b.path}")
        }
    }

    /** Load key-value pairs from [src] into [data] (additive, non-destructive).
     *  Returns true if the file was read and parsed. */
    private fun loadFrom(src: File): Boolean {
        if (!src.exists()) return false
        return try {
            val text = src.readText(Charsets.UTF_8)
            // An empty or whitespace-only file counts as unreadable, so load() falls through to
            // the backup instead of starting empty.
            if (text.isBlank()) return false
            val obj = JSONObject(text)
            synchronized(data) {
                for (key in obj.keys()) {
                    val v = obj.get(key)
                    // JSON nulls are skipped rather than stored, so getters return their default
                    // for those keys.
                    if (v == JSONObject.NULL) continue
                    // Nested objects and arrays are kept as their JSON text, so typed getters
                    // other than getString fall back to the default for them.
                    when (v) {
                        // JSON reads a decimal as BigDecimal; only putFloat writes one, so it is a Float.
                        is java.math.BigDecimal -> data[key] = v.toFloat()
                        is Boolean, is Number, is String -> data[key] = v
                        else -> data[key] = v.toString()
                    }
                }
            }
            true
        } catch (e: Exception) {
            System.err.println("[FileKeyValueStore] load failed (${src.path}): ${e.message}")
            false
        }
    }

    /** Write [data] to disk right now, if anything changed since the last write. */
    fun flush() {
        // One write at a time: the writer thread, the shutdown hook and DockStore.save would otherwise
        // write and rename the same temp file at once, and an older snapshot could land last.
        synchronized(writeLock) {
            // getAndSet clears the flag before writing, so a change made during the write sets it
            // again and is written on the next pass.
            if (!dirty.getAndSet(false)) return
            // Copying under the lock lets the JSON encoding and disk I/O run without blocking getters
            // and setters.
            val snapshot = synchronized(this) { data.toMap() }
            val obj = JSONObject()
            snapshot.forEach { (k, v) -> obj.put(k, v) }
            // The same payload goes to both files, so the backup matches the primary exactly after
            // each flush.
            val payload = obj.toString(2)
            writePayload(file, payload)
            // Mirror every flush to the backup file so it stays current.
            val bak = backupFile
            if (bak != null) {
                // A backup failure is logged and otherwise ignored; the primary write has already been
                // attempted.
                try { writePayload(bak, payload) }
                catch (e: Exception) {
                    System.err.println("[FileKeyValueStore] backup mirror failed: ${e.message}")
                }
            }
        }
    }

    /** Write [payload] to [dst] via a temp file and rename. */
    private fun writePayload(dst: File, payload: String) {
        try {
            dst.parentFile?.mkdirs()
            // The temp file sits in the same directory as the target, so the rename stays within
            // one filesystem.
            val tmp = File(dst.parentFile, dst.name + ".tmp")
            tmp.writeText(payload, Charsets.UTF_8)
            // renameTo returns false rather than throwing when it cannot replace the target, so
            // the copy fallback covers that case.
            if (!tmp.renameTo(dst)) {
                // Rename failed — fall back to an overwrite copy.
                tmp.copyTo(dst, overwrite = true)
                tmp.delete()
            }
        } catch (e: Exception) {
            // Errors are logged and swallowed, so a failed write never reaches the writer thread
            // or the shutdown hook.
            System.err.println("[FileKeyValueStore] flush failed (${dst.path}): ${e.message}")
        }
    }

    private fun writerLoop() {
        while (true) {
            try {
                // At most one write per 500 ms: many setter calls within one interval become a
                // single flush.
                Thread.sleep(WRITE_INTERVAL_MS)
            } catch (_: InterruptedException) {
                // An interrupt ends the loop, but pending changes are still written first.
                flush() // one last write on its way out
                return
            }
            flush()
        }
    }

    private fun markDirty() { dirty.set(true) }

    @Synchronized override fun getString(key: String, default: String?): String? =
        (data[key] as? String) ?: default
    @Synchronized override fun putString(key: String, value: String?) {
        if (value == null) data.remove(key) else data[key] = value
        markDirty()
    }

    @Synchronized override fun getBoolean(key: String, default: Boolean): Boolean =
        (data[key] as? Boolean) ?: default
    @Synchronized override fun putBoolean(key: String, value: Boolean) {
        data[key] = value
        markDirty()
    }

    @Synchronized override fun getInt(key: String, default: Int): Int =
        (data[key] as? Number)?.toInt() ?: default
    @Synchronized override fun putInt(key: String, value: Int) {
        data[key] = value
        markDirty()
    }

    @Synchronized override fun getLong(key: String, default: Long): Long =
        (data[key] as? Number)?.toLong() ?: default
    @Synchronized override fun putLong(key: String, value: Long) {
        data[key] = value
        markDirty()
    }

    @Synchronized override fun getFloat(key: String, default: Float): Float =
        (data[key] as? Number)?.toFloat() ?: default
    @Synchronized override fun putFloat(key: String, value: Float) {
        data[key] = value
        markDirty()
    }

    @Synchronized override fun contains(key: String): Boolean = data.containsKey(key)
    @Synchronized override fun remove(key: String) { data.remove(key); markDirty() }

    /** Snapshot of every key/value currently stored. */
    @Synchronized override fun all(): Map<String, Any> = data.toMap()

    companion object {
        private const val WRITE_INTERVAL_MS = 500L

        /** The portable settings location if one is detected, otherwise the
         *  per-user location (see class docs). */
        fun defaultPath(appName: String = "BraviTix"): File {
            // A detected portable layout always takes precedence over the per-user location.
            return portablePath(appName) ?: appDataPath(appName)
        }

        /** The per-user settings location that installed builds should use. */
        fun appDataPath(appName: String = "BraviTix"): File {
            val os = System.getProperty("os.name", "").lowercase()
            val base = when {
                "win" in os -> System.getenv("APPDATA") ?: (System.getProperty("user.home") + "\\AppData\\Roaming")
                "mac" in os -> System.getProperty("user.home") + "/Library/Application Support"
                else -> System.getenv("XDG_CONFIG_HOME") ?: (System.getProperty("user.home") + "/.config")
            }
            return File(File(base, appName), "prefs.json")
        }

        /** Portable layouts keep settings beside the app and mirror them to the
         *  per-user path; otherwise only the per-user path is used. */
        fun create(appName: String = "BraviTix"): FileKeyValueStore {
            val portable = portablePath(appName)
            // Only portable mode gets a backup; the per-user file has nothing to mirror to.
            return if (portable != null) FileKeyValueStore(portable, appDataPath(appName))
            else FileKeyValueStore(appDataPath(appName), null)
        }

        /** [prefs.json] in the first directory (the jar's own dir or one of its
         *  ancestors) that contains [portable.txt], [prefs.json], or
         *  [<AppName>.exe]. Returns null when no such directory is found. */
        private fun portablePath(appName: String): File? {
            return try {
                val codeFile = FileKeyValueStore::class.java
                    .protectionDomain?.codeSource?.location?.let { File(it.toURI()) }
                // Probe the jar's own dir and up to four ancestors; the nearest
                // match wins.
                val probe = generateSequence(codeFile?.parentFile) { it.parentFile }.take(5)
                probe.firstOrNull {
                    File(it, "portable.txt").isFile ||
                    File(it, "prefs.json").isFile ||
                    File(it, "$appName.exe").isFile
                }?.let { File(it, "prefs.json") }
            } catch (_: Throwable) {
                // Security or URI conversion errors land here, as does any other Throwable.
                null // unknown layout — caller falls back to appDataPath
            }
        }
    }
}
