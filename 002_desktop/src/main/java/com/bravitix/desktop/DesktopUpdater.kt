package com.bravitix.desktop

import com.bravitix.client.Log
import com.bravitix.client.Prefs
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.util.zip.ZipFile
import org.json.JSONObject

object DesktopUpdater {

    // version.json carries the newest build number; zipUrl (or the default) is the zip to install.
    private const val RAW_BASE =
        "https://raw.updates.example/bravitix-updates/main"

    const val VERSION_URL = "$RAW_BASE/version.json"

    /** Prefs key naming the version.json address to ask instead of [VERSION_URL]. */
    const val VERSION_URL_KEY = "update_version_url"

    private const val DEFAULT_ZIP_URL =
        "https://updates.example/bravitix-updates/archive/refs/heads/main.zip"

    class Info(val buildNumber: Int, val versionName: String, val zipUrl: String) {
        val isNewer: Boolean get() = buildNumber > DesktopBuildInfo.VERSION_CODE
    }

    fun check(): Result<Info> = runCatching {
        // A saved VERSION_URL_KEY value overrides the default address. A null one falls back to
        // VERSION_URL.
        val json = JSONObject(httpGetText(Prefs.get().getString(VERSION_URL_KEY, VERSION_URL) ?: VERSION_URL))
        val info = Info(
            buildNumber = json.optInt("buildNumber", -1),
            versionName = json.optString("versionName", ""),
            zipUrl = json.optString("zipUrl", "").ifBlank { DEFAULT_ZIP_URL },
        )
        // A missing buildNumber reads as -1 and fails here. runCatching turns that into a failed
        // Result.
        require(info.buildNumber > 0) { "version.json has no buildNumber" }
        info
    }

    /** Stream [info]'s zip to [dest], reporting percent progress on [onProgress] (called on this thread). */
    fun download(info: Info, dest: File, onProgress: (Int) -> Unit): Result<File> = runCatching {
        val conn = open(info.zipUrl)
        try {
            conn.connect()
            require(conn.responseCode in 200..299) { "HTTP ${conn.responseCode} for zip" }
            // This is -1 when the server sends no length. Progress is then silent until the final
            // 100.
            val total = conn.contentLengthLong
            dest.parentFile?.mkdirs()
            conn.inputStream.use { input ->
                dest.outputStream().use { out ->
                    val buf = ByteArray(1 shl 16)
                    var have = 0L
                    var lastPct = -1
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        have += n
                        if (total > 0) {
                            // Computed in Long so large files cannot overflow. Example: 50 MB of
                            // 200 MB gives 25. Reporting only on change caps the callbacks at
                            // about 101.
                            val pct = (have * 100 / total).toInt()
                            if (pct != lastPct) {
                                lastPct = pct
                                onProgress(pct)
                            }
                        }
                    }
                }
            }
            // Sent even when the length was unknown, so listeners always see completion.
            onProgress(100)
        } finally {
            conn.disconnect()
        }
        dest
    }

    /** This install's directory (the one holding BraviTix.exe), or null when not running as BraviTix.exe. */
    fun installDirOrNull(): File? {
        // An empty command() yields null here, same as running under another launcher.
        val exe = File(ProcessHandle.current().info().command().orElse(null) ?: return null)
        return if (exe.name.equals("BraviTix.exe", ignoreCase = true)) exe.parentFile else null
    }

    /**
     * Extract [zip] into `<installDir>/update-stage`, then launch a `.bat` swap helper and return null
     * so the caller can exit. On any failure the stage is removed and a message is returned instead.
     */
    fun stage(zip: File, installDir: File): String? {
        val stage = File(installDir, "update-stage")
        return try {
            // Clears leftovers of an earlier attempt so stale files are not swapped in.
            stage.deleteRecursively()
            stage.mkdirs()

            // Archives that wrap everything in one top-level folder get that folder flattened away.
            val names = ArrayList<String>()
            // This first pass only gathers names so the strip length is known before anything is
            // written.
            ZipFile(zip).use { zf -> for (e in zf.entries()) names.add(e.name) }
            val roots = names.map { it.substringBefore('/') }.toSet()
            // Strip the shared top folder only when every entry sits under it. Example:
            // "app-main/" and "app-main/BraviTix.exe" give strip 9, so the file lands as
            // "BraviTix.exe". A single loose root file leaves strip at 0.
            val strip = if (roots.size == 1 && names.all { '/' in it }) roots.first().length + 1 else 0

            ZipFile(zip).use { zf ->
                for (e in zf.entries()) {
                    val rel = e.name.drop(strip)
                    // The stripped top-folder entry itself becomes "" and is skipped.
                    if (rel.isBlank()) continue
                    val out = File(stage, rel)
                    // Zip-slip guard: the entry must resolve inside the stage.
                    if (!out.canonicalFile.toPath().startsWith(stage.canonicalFile.toPath())) {
                        stage.deleteRecursively()
                        return "unsafe path in zip: ${e.name}"
                    }
                    if (e.isDirectory) {
                        out.mkdirs()
                    } else {
                        out.parentFile?.mkdirs()
                        zf.getInputStream(e).use { input -> out.outputStream().use { input.copyTo(it) } }
                    }
                }
            }
            // Never stage the user's local config or plugins over theirs.
            File(stage, "prefs.json").delete()
            File(stage, "plugins").deleteRecursively()
            File(stage, "version.json").delete()

            // The helper polls tasklist for this pid and swaps files only once this process has
            // gone.
            val pid = ProcessHandle.current().pid()
            val bat = File(installDir, "bravitix-update.bat")
            bat.writeText(
                """
                @echo off
                rem BraviTix self-update helper — waits for the app to exit,
                rem swaps in the staged files, relaunches, removes itself.
                :wait
                tasklist /FI "PID eq $pid" 2>nul | find "$pid" >nul
                if not errorlevel 1 (
                    timeout /t 1 /nobreak >nul
                    goto wait
                )
                robocopy "${stage.absolutePath}" "${installDir.absolutePath}" /E /MOVE /R:5 /W:1 >nul
                rd /s /q "${stage.absolutePath}" 2>nul
                del "${zip.absolutePath}" 2>nul
                start "" "${File(installDir, "BraviTix.exe").absolutePath}"
                del "%~f0"
                """.trimIndent(),
                Charsets.US_ASCII,
            )
            // `start /min` detaches the helper (survives our exit); minimized so no console flashes.
            ProcessBuilder("cmd", "/c", "start", "", "/min", bat.absolutePath)
                .directory(installDir)
                .start()
            Log.get().log("Updater", "swap helper launched; exiting for update")
            null
        } catch (t: Throwable) {
            // Any failure, including the batch write or launch, removes the stage. A null return
            // means success.
            stage.deleteRecursively()
            "${t.javaClass.simpleName}: ${t.message}"
        }
    }

    private fun open(url: String): HttpURLConnection =
        (URI(url).toURL().openConnection() as HttpURLConnection).apply {
            // Both are in milliseconds. The read timeout bounds each wait for data, not the whole
            // download.
            connectTimeout = 8_000
            readTimeout = 30_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "BraviTix-Desktop/${DesktopBuildInfo.VERSION_NAME}")
        }

    private fun httpGetText(url: String): String {
        val conn = open(url)
        try {
            conn.connect()
            require(conn.responseCode in 200..299) { "HTTP ${conn.responseCode} for $url" }
            return conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            conn.disconnect()
        }
    }
}
