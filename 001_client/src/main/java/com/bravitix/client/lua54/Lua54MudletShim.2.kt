package com.bravitix.client.lua54

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ScheduledExecutorService

class Lua54MudletShim(
  private val engine: Lua54Engine,
  private val noteFn: (String) -> Unit,
  private val executor: ScheduledExecutorService,
  private val pluginsDirProvider: (() -> File?)? = null,
  private val reloadFn: (() -> Unit)? = null,
) : AutoCloseable {

  private var closed = false

  // ── Download / update / misc helpers ────────


  private fun kickDownload(saveTo: String, url: String) {
    val thr = Thread({
      var error: String? = null
      try {
        val u = java.net.URI(url).toURL()
        val scheme = u.protocol?.lowercase()
        if (scheme != "http" && scheme != "https") {
          error = "unsupported scheme: $scheme"
        } else {
          val conn = u.openConnection() as java.net.HttpURLConnection
          conn.connectTimeout = 15_000
          conn.readTimeout = 30_000
          conn.requestMethod = "GET"
          conn.setRequestProperty("User-Agent", "BraviTix-Lua54Shim/1")
          conn.connect()
          val code = conn.responseCode
          if (code !in 200..299) {
            error = "HTTP $code"
          } else {
            val dest = File(saveTo)
            dest.parentFile?.mkdirs()
            conn.inputStream.use { ins ->
              FileOutputStream(dest).use { fos ->
                ins.copyTo(fos)
              }
            }
          }
          conn.disconnect()
        }
      } catch (t: Throwable) {
        error = t.message ?: t::class.simpleName ?: "unknown"
      }
      if (closed) return@Thread
      try {
        executor.execute {
          if (closed) return@execute
          try {
            if (error == null) engine.callGlobal("raiseEvent", "sysDownloadDone", saveTo, url)
            else engine.callGlobal("raiseEvent", "sysDownloadError", error, url, saveTo)
          } catch (_: Throwable) {}
        }
      } catch (_: Throwable) {}
    }, "Lua54-download")
    thr.setDaemon(true)
    thr.start()
  }

  // ── Script install / update ─────

  /** Strip path components and unsafe characters from a user-supplied
   *  script name.  We allow letters, digits, dot, dash, underscore, and
   *  force a `.lua` extension if missing. */
  private fun sanitizeScriptName(raw: String): String? {
    val cleaned = raw.substringAfterLast('/').substringAfterLast('\\').trim()
    if (cleaned.isEmpty()) return null
    val safe = cleaned.replace(Regex("[^A-Za-z0-9._-]"), "_").trimStart('.')
    if (safe.isEmpty()) return null
    return if (safe.endsWith(".lua", ignoreCase = true)) safe else "$safe.lua"
  }

  /** Blocking HTTP(S) GET that returns the bytes (and a short error
   *  string on failure).  Call it from a background thread. */
  private fun httpGet(url: String): Pair<ByteArray?, String?> {
    return try {
      val u = java.net.URI(url).toURL()
      val scheme = u.protocol?.lowercase()
      if (scheme != "http" && scheme != "https") {
        return Pair(null, "unsupported scheme: $scheme")
      }
      val conn = u.openConnection() as java.net.HttpURLConnection
      conn.connectTimeout = 15_000
      conn.readTimeout = 30_000
      conn.instanceFollowRedirects = true
      conn.requestMethod = "GET"
      conn.setRequestProperty("User-Agent", "BraviTix-Lua54Shim/1")
      conn.connect()
      val code = conn.responseCode
      if (code !in 200..299) {
        conn.disconnect()
        return Pair(null, "HTTP $code")
      }
      val bytes = conn.inputStream.use { it.readBytes() }
      conn.disconnect()
      if (bytes.isEmpty()) Pair(null, "empty response")
      else if (bytes.size > 5_000_000) Pair(null, "file too large (${bytes.size} bytes; 5MB cap)")
      else Pair(bytes, null)
    } catch (t: Throwable) {
      Pair(null, t.message ?: t::class.simpleName ?: "unknown error")
    }
  }

  /** Where the persistent update-source URL is stored on disk so that
   *  `ckupdate` with no args can re-pull after the user runs
   *  `ckupdate set <url>` once. */
  private fun updateSourceFile(): File {
    val base = System.getProperty("user.home") ?: "."
    return File(File(base, ".bravitix"), "ckupdate_source.txt")
  }

  private fun setUpdateSource(url: String) {
    try {
      val f = updateSourceFile()
      f.parentFile?.mkdirs()
      f.writeText(url.trim(), Charsets.UTF_8)
      noteFn("[ckupdate] source set to: ${url.trim()}")
      noteFn("[ckupdate] now just type 'ckupdate' to pull the latest.")
    } catch (t: Throwable) {
      noteFn("[ckupdate] couldn't save source: ${t.message}")
    }
  }

  private fun getUpdateSource(): String? {
    return try {
      val f = updateSourceFile()
      if (!f.isFile) null
      else f.readText(Charsets.UTF_8).trim().takeIf { it.isNotBlank() }
    } catch (_: Throwable) { null }
  }

  /** Write a fully-buffered byte array to the plugins folder.  Returns
   *  an error string on failure (or null on success). */
  private fun writeScript(dir: File, safe: String, bytes: ByteArray): String? {
    return try {
      dir.mkdirs()
      val target = File(dir, safe)
      val tmp = File(dir, "$safe.download")
      tmp.writeBytes(bytes)
      if (!tmp.renameTo(target)) {
        target.writeBytes(bytes)
        tmp.delete()
      }
      null
    } catch (t: Throwable) {
      t.message ?: "write failed"
    }
  }

  /** Downloads a single script by URL into the plugins folder, then
   *  reloads plugins. */
  private fun installScriptFromUrl(rawName: String, url: String) {
    if (url.isBlank()) {
      noteFn("[ckupdate] usage: ckupdate <name> <url>")
      return
    }
    val dir = pluginsDirProvider?.invoke()
    if (dir == null) {
      noteFn("[ckupdate] no plugins folder available yet — connect a session first.")
      return
    }
    val name = rawName.ifBlank { url.substringAfterLast('/') }
    val safe = sanitizeScriptName(name)
    if (safe == null) {
      noteFn("[ckupdate] invalid script name from '$rawName'.")
      return
    }
    val thr = Thread({
      val (bytes, err) = httpGet(url)
      if (closed) return@Thread
      val werr = if (err == null && bytes != null) writeScript(dir, safe, bytes) else err ?: "no data"
      try {
        executor.execute {
          if (closed) return@execute
          if (werr == null) {
            noteFn("[ckupdate] downloaded '$safe' — reloading plugins…")
            try { reloadFn?.invoke() } catch (t: Throwable) {
              noteFn("[ckupdate] reload failed: ${t.message}")
            }
            noteFn("[ckupdate] '$safe' is live.")
          } else {
            noteFn("[ckupdate] failed to install '$safe': $werr")
          }
        }
      } catch (_: Throwable) {}
    }, "Lua54-installScript").also { it.setDaemon(true); it.start() }
  }

  /** "Sync everything" path.  Reads the persisted source URL (set
   *  via `ckupdate set <url>`), expects it to point at a manifest
   *  file (one path per line, blank/`#`-prefixed lines ignored),
   *  downloads every file listed, writes them to the plugins folder,
   *  and reloads. */
  private fun installFromSource() {
    val source = getUpdateSource()
    if (source.isNullOrBlank()) {
      noteFn("[ckupdate] no source set yet.  Run:  ckupdate set <your repo raw base URL>")
      return
    }
    val dir = pluginsDirProvider?.invoke()
    if (dir == null) {
      noteFn("[ckupdate] no plugins folder available yet — connect a session first.")
      return
    }
    val thr = Thread({
      // A source ending in '/' is a base URL holding manifest.txt;
      // otherwise it is the manifest URL itself.  Relative entries are
      // resolved against the manifest URL's directory.
      val manifestUrl = if (source.endsWith("/")) source + "manifest.txt" else source
      val base = manifestUrl.substringBeforeLast('/', "") + "/"
      val (manBytes, manErr) = httpGet(manifestUrl)
      if (closed) return@Thread
      if (manErr != null || manBytes == null) {
        val s = manErr ?: "no data"
        noteFn("[ckupdate] couldn't fetch manifest ($manifestUrl): $s")
        return@Thread
      }
      val text = String(manBytes, Charsets.UTF_8)
      val entries = text.lines()
        .map { it.trim() }
        .filter { it.isNotEmpty() && !it.startsWith("#") }
      if (entries.isEmpty()) {
        noteFn("[ckupdate] manifest is empty ($manifestUrl).")
        return@Thread
      }
      var ok = 0
      val fails = mutableListOf<String>()
      for (entry in entries) {
        val fileUrl = if (entry.startsWith("http://") || entry.startsWith("https://")) entry else base + entry
        val name = sanitizeScriptName(entry.substringAfterLast('/'))
        if (name == null) { fails.add(entry); continue }
        val (bytes, err) = httpGet(fileUrl)
        if (closed) return@Thread
        if (err != null || bytes == null) { fails.add("$entry ($err)"); continue }
        val werr = writeScript(dir, name, bytes)
        if (werr != null) { fails.add("$entry ($werr)") } else ok += 1
      }
      if (closed) return@Thread
      val okCount = ok
      try {
        executor.execute {
          if (closed) return@execute
          noteFn("[ckupdate] synced $okCount file(s) from source — reloading plugins…")
          try { reloadFn?.invoke() } catch (t: Throwable) { noteFn("[ckupdate] reload failed: ${t.message}") }
          if (fails.isNotEmpty()) noteFn("[ckupdate] skipped: ${fails.joinToString(", ")}")
          noteFn("[ckupdate] done.")
        }
      } catch (_: Throwable) {}
    }, "Lua54-ckupdate-sync").also { it.setDaemon(true); it.start() }
  }

  // True for an empty path or when some mapped GMCP path lies under [path].
  private fun isGmcpKnownPrefix(path: String): Boolean {
    if (path.isEmpty()) return true
    val prefix = "$path."
    return GMCP_TO_MSDP.keys.any { it.startsWith(prefix) }
  }

  /** Coerce a backend-produced String to Long/Double when it looks
   *  numeric. */
  private fun coerceNumberOrString(s: String): Any {
    if (s.isEmpty()) return s
    // Thousands separators are ignored.
    val withoutCommas = s.replace(",", "")
    withoutCommas.toLongOrNull()?.let { return it }
    withoutCommas.toDoubleOrNull()?.let { return it }
    // Percent: "75%" -> 75
    if (s.endsWith("%")) {
      val inner = s.dropLast(1).replace(",", "")
      inner.toLongOrNull()?.let { return it }
      inner.toDoubleOrNull()?.let { return it }
    }
    return s
  }

  companion object {
    /** GMCP-path → MSDP-variable fallback table. */
    private val GMCP_TO_MSDP = mapOf(
      "Char.Vitals.hp" to "HEALTH",
      "Char.Vitals.maxhp" to "MAX_HEALTH",
      "Char.Vitals.mp" to "MANA",
      "Char.Vitals.maxmp" to "MAX_MANA",
      "Char.Vitals.ep" to "ENDURANCE",
      "Char.Vitals.maxep" to "MAX_ENDURANCE",
      "Char.Vitals.wp" to "WILLPOWER",
      "Char.Vitals.maxwp" to "MAX_WILLPOWER",
      "Char.Status.level" to "LEVEL",
      "Char.Status.tier" to "TIER",
      "Char.Status.balance" to "BALANCE",
      "Char.Status.eq" to "EQUILIBRIUM",
      "Room.Info.num" to "ROOM_VNUM",
      "Room.Info.name" to "ROOM_NAME",
      "Room.Info.area" to "AREA_NAME",
      // Capitalised variants map to the same variables.
      "Room.Info.Num" to "ROOM_VNUM",
      "Room.Info.Name" to "ROOM_NAME",
      "Room.Info.Area" to "AREA_NAME",
    )
  }

  override fun close() {
    if (closed) return
    closed = true
  }

}
