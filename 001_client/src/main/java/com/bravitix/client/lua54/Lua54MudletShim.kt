package com.bravitix.client.lua54

import com.bravitix.client.DiagnosticLogger
import com.bravitix.client.ScriptErrorLog
import java.io.File
import java.io.FileOutputStream
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.regex.Pattern
import kotlin.concurrent.withLock

/**
 * Mudlet API shim: host functions exposed to Lua 5.4 scripts.
 */
internal class Lua54MudletShim(
    private val engine: Lua54Engine,
    private val sendFn: (text: String) -> Unit,
    private val noteFn: (text: String) -> Unit,
    /** MSDP values. */
    private val msdp: Map<String, String>,
    /** Script variables. */
    private val vars: MutableMap<String, String> = mutableMapOf(),
    private val executor: ScheduledExecutorService,
    /** If set, the persisted db tree is restored from this file at
     *  install time, and written to it atomically. */
    private val dbPersistFile: File? = null,
    private val pluginsDirProvider: (() -> File?)? = null,
    private val reloadFn: (() -> Unit)? = null,
    /** Host callback persisting the zs store; null = in-memory only */
    private val zsPersistFn: ((String) -> Unit)? = null,
    private val zsRestoreFn: (() -> String?)? = null
) : AutoCloseable {

    // Scheduled timer futures keyed by timer id, so they can be
    // cancelled without re-entering Lua.
    private val pendingTimers = ConcurrentHashMap<Long, ScheduledFuture<*>>()
    /**
     * Ids start at 1 and are never reused, so a stale id from a fired timer cannot cancel a newer
     * one.
     */
    private val nextTimerId = AtomicLong(1L)

    private var closed = false

    /** Set when a saved store could not be restored; that store is then not persisted over. */
    private var dbRestoreFailed = false
    private var zsRestoreFailed = false

    // Serializes every Lua invocation.
    // dispatchLine / dispatchEvent use tryLock with a timeout and SKIP
    // the call if busy — never queue, never block indefinitely. Timers
    // + tryAlias take a lock timeout too but do not pile up.
    // close() acquires the lock outright so all in-flight handlers
    // finish first; later calls see the `closed` flag and exit.
    private val luaLock = java.util.concurrent.locks.ReentrantLock()
    /**
     * Most entry points wait this long; tryAlias waits 250 ms and runStringSync waits 15 s.
     */
    private val LOCK_TIMEOUT_MS = 2_000L

    // Pending db flush task; cancelled on close().
    private var dbFlushFuture: java.util.concurrent.ScheduledFuture<*>? = null

    // Last match state from mud._pcreFind. The Lua side calls
    // mud._pcreFind(pattern, subject) to populate, then
    // mud._pcreGroup(i) / mud._pcreNamed(name) to read.
    private var pcreGroups: List<String?> = emptyList()

    /** Named capture groups from the LAST pcreMatch, keyed by group name. */
    private var pcreNamed: Map<String, String?> = emptyMap()

    /** Group names (comma-joined) from the LAST pcreMatch. */
    private var pcreNamesCsv: String = ""

    /** Compiled Java Pattern objects keyed on the pattern string, so
     *  trigger / alias dispatch doesn't recompile every pattern.
     *  The cache is unbounded. */
    private val pcreCache: ConcurrentHashMap<String, Pattern> = ConcurrentHashMap()

    /**
     * Set when the send guard trips on a runaway send loop; Lua sends are
     * dropped until it is resumed (by 'ckresume' or automatically).
     */
    @Volatile private var sendPaused: Boolean = false
    private val sendLog = ArrayDeque<Pair<Long, String>>()  // (timeMs, cmd)

    // ---- Send guard: sliding-window pause on runaway loops ----
    private val SEND_WINDOW_MS = 1000L
    private val SEND_MAX_PER_WINDOW = 15

    // A stuck trigger loop sends the SAME command over and over. Catch that
    // specifically, even when it stays below the overall rate limit.
    private val REPEAT_WINDOW_MS = 4000L
    private val REPEAT_MAX = 5
    private var sendResumeFuture: java.util.concurrent.ScheduledFuture<*>? = null

    fun install(): String? {
        // Register the host functions BEFORE loading the Lua shim source
        // so top-level statements in it can call them.
        engine.register("mud._send", ::sendCommand)
        engine.register("mud._note", ::logNote)
        // Runs a named script body; returns the error message or nil.
        engine.register("mud._installScript") { args ->
            val name = args[0] as? String ?: ""
            val body = args[1] as? String ?: return@register "no script body"
            engine.runString(body, "=$name")
        }
        engine.register("mud._installScriptFromUrl", ::installScriptFromArgs)
        // PCRE bindings. Pattern.matcher.find() drives the first
        // match; we capture groups + named groups into host-side
        // state that subsequent _pcreGroup / _pcreNamed calls read.
        // Single-call mud._pcreFind avoids passing a Matcher across
        // the bridge.
        engine.register("mud._pcreFind", ::pcreMatch)
        engine.register("mud._pcreGroup", ::pcreGroup)
        engine.register("mud._pcreNamed", ::pcreNamedGroup)
        engine.register("mud._pcreNames", ::pcreNamesCsvOrNull)
        // Lifts the send guard's pause (the 'ckresume' command).
        engine.register("mud._resumeSends", ::resumeSending)
        // 'ckupdate': sync from the update source, or set / read it.
        engine.register("mud._installFromSource", ::installFromSourceCmd)
        engine.register("mud._setUpdateSource", ::setUpdateSourceCmd)
        engine.register("mud._getUpdateSource", ::getUpdateSourceCmd)

        // MSDP / GMCP query · variable get + set (engine-level).
        engine.register("mud._msdp") { args ->
            val key = args[0] as? String ?: ""
            // Servers send GMCP keys in mixed case, so we try:
            // exact, lowercase, uppercase, then the canonical
            // GMCP→MSDP mapping.
            val hit = msdp[key]
                ?: msdp[key.lowercase()]
                ?: msdp[key.uppercase()]
                ?: GMCP_TO_MSDP[key]?.let { msdp[it] }
            // With no '.' in the key, substringAfterLast returns the "" default, so these
            // fallbacks look up the "" key and not the whole key again. For "char.vitals.hp", they
            // try "hp" and then "HP".
            val target = hit
                // GMCP path fallback: try last segment, as-is and uppercased.
                ?: msdp[key.substringAfterLast('.', "")]
                ?: msdp[key.substringAfterLast('.', "").uppercase()]
            if (target != null) coerceNumberOrString(target) else null
        }
        engine.register("mud._varGet") { args ->
            val key = args[0] as? String ?: ""
            (msdp[key] ?: vars[key])?.let { coerceNumberOrString(it) }
        }
        engine.register("mud._varSet", ::setVar)
        // mud._scheduleTimer(seconds, repeating) — schedules mud._runTimer(id)
        // on the executor and returns the new timer id.
        engine.register("mud._scheduleTimer", ::createTimer)
        engine.register("mud._cancelTimer") { args ->
            // mud._cancelTimer(id) — Mudlet's killTimer.
            // Returns true if a pending timer was found and cancelled,
            // false otherwise (already fired or never existed).
            val id = (args[0] as? Number)?.toLong() ?: return@register false
            // remove() rather than get() makes a second cancel of the same id return false.
            val future = pendingTimers.remove(id) ?: return@register false
            // false lets a timer body that is already running finish under the Lua lock instead of
            // being interrupted.
            future.cancel(false)
        }
        // Mudlet color-tag stripper. Removes Mudlet's <yellow>, <:red>,
        // <#ff00ff>, <reset>, and <b>/<i>/<u> tag forms from the input.
        engine.register("mud._stripMudletColorTags") { args ->
            stripMudletColorTags(args[0] as? String ?: "")
        }
        engine.register("mud._gmcpLookup") { args ->
            // Mudlet's getGMCP("char.status.class") equivalent.
            gmcpLookup(args[0] as? String ?: "")
        }
        engine.register("mud._gmcpIsPrefix") { args ->
            // Check if `prefix` is the start of any key in the
            // variable or MSDP maps (on dot-boundary semantics), or of a mapped GMCP path.
            val path = args[0] as? String ?: return@register false
            val prefix = path.lowercase()
            isGmcpKnownPrefix(path) || vars.keys.any { key ->
                val lower = key.lowercase()
                lower == prefix || lower.startsWith("$prefix.")
            } || msdp.keys.any { key ->
                val lower = key.lowercase()
                lower == prefix || lower.startsWith("$prefix.")
            }
        }
        engine.register("mud._downloadFile", ::downloadFile)
        // Writes the serialized db tree handed over by the Lua side.
        engine.register("mud._dbPersist", ::persistDb)

        // Run the shim source
        val err = engine.runString(SHIM_SOURCE, "=Lua54MudletShim")
        // On a shim error, install stops before the ZS runtime, _zsPersist, or any restore is set
        // up.
        if (err != null) return err

        // This is registered after the shim source runs, so top-level shim code cannot call
        // mud._zsPersist.
        engine.register("mud._zsPersist") { args ->
            // Hands the serialized ZS store to the host for saving.
            val json = args[0] as? String ?: return@register null
            if (!zsRestoreFailed) zsPersistFn?.invoke(json)
            null
        }

        // Load the ZS runtime, then restore its saved state.
        run {
            val zsErr = engine.runString(ZSRuntime.SOURCE, "=ZSRuntime")
            if (zsErr != null) return zsErr
        }
        // A failed restore is noted and the ZS store then starts empty, but is not persisted this
        // session, so the saved state is kept. A blank saved string is skipped.
        runCatching {
            zsRestoreFn?.invoke()?.let {
                if (it.isNotBlank()) engine.callGlobal("_zsRestore", it) as? String else null
            }
        }.getOrElse { it.toString() }?.let { zsRestoreFailed = true; noteFn("[Lua54] ZS state not restored: $it") }
        // Pre-load the persisted db tree (if any) so previously-saved
        // tables are populated before scripts use them. A failed restore is noted, and the db is
        // then not persisted this session, so the saved file is kept.
        dbPersistFile?.takeIf { it.exists() && it.length() > 0 }?.let { f ->
            runCatching {
                val json = f.readText()
                engine.callGlobal("_dbRestore", json) as? String
            }.getOrElse { it.toString() }?.let { dbRestoreFailed = true; noteFn("[Lua54] db not restored: $it") }
        }
        // Mudlet `getMudletHomeDir()` equivalent: a writable folder at
        // <user.home>/.bravitix/mudlethome/.
        runCatching {
            val base = System.getProperty("user.home") ?: "."
            val dir = java.io.File(base, ".bravitix/mudlethome")
            dir.mkdirs()
            // Backslashes become '/' and a trailing '/' is added, so scripts can append file names
            // the same way on every OS.
            val path = dir.absolutePath.replace('\\', '/') + "/"
            // The path is embedded as a quoted Lua literal, so quotes or backslashes in a home
            // directory cannot break the chunk.
            engine.runString("_mudletHomeDir = ${escapeForLuaString(path)}", "@_mudletHomeDir")
        }
        return null
    }

    private fun sendCommand(args: Array<Any>): Any? {
        val cmd = args.getOrNull(0) as? String ?: return null
        // Sends dropped while paused return before touching the log, so they never count toward a
        // later trip.
        if (sendPaused) return null
        val now = System.currentTimeMillis()
        // Counting uses the trimmed text, so "n" and "n " count as the same command for the repeat
        // check. The untrimmed text is what gets sent.
        val key = cmd.trim()
        var tripReason: String? = null
        synchronized(sendLog) {
            // The current command is added before counting, so it counts toward its own limit. The
            // guard trips on the 16th send within one second, or the 6th identical send within
            // four seconds.
            sendLog.addLast(now to key)
            // The cutoff uses the longer of the two windows, so the log keeps four seconds of
            // history for the repeat check even though the rate check only looks back one second.
            val cutoff = now - maxOf(SEND_WINDOW_MS, REPEAT_WINDOW_MS)
            while (sendLog.isNotEmpty() && sendLog.peekFirst().first < cutoff) sendLog.pollFirst()
            val totalRecent = sendLog.count { it.first >= now - SEND_WINDOW_MS }
            val sameRecent = sendLog.count {
                it.first >= now - REPEAT_WINDOW_MS && it.second == key }
            when {
                totalRecent > SEND_MAX_PER_WINDOW ->
                    tripReason = ">${SEND_MAX_PER_WINDOW} cmds/sec"
                sameRecent > REPEAT_MAX ->
                    tripReason = "'${key.take(24)}' sent ${sameRecent}× in ${REPEAT_WINDOW_MS/1000}s (stuck loop)"
            }
            if (tripReason != null) {
                sendPaused = true
                // Clearing the history means that once sending resumes, the sends that caused the
                // trip cannot trip the guard again straight away.
                sendLog.clear()
            }
        }
        if (tripReason != null) {
            noteFn("[guard] runaway send loop ($tripReason) — Lua sending PAUSED. "
                + "Typed commands still work; fix or unload the script, then type 'ckresume' "
                + "(auto-resumes in 15s).")
            try {
                // Any earlier resume timer is cancelled first, so only one automatic resume is
                // ever pending and the 15 seconds count from the latest trip.
                sendResumeFuture?.cancel(false)
                sendResumeFuture = executor.schedule({
                    if (!closed) { sendPaused = false; noteFn("[guard] Lua sending resumed.") }
                }, 15, TimeUnit.SECONDS)
            } catch (_: Throwable) {}
            return null
        }
        DiagnosticLogger.log("Lua54", "send → MUD: ${cmd.replace("\n", "\\n").take(80)}")
        // The bare text goes to sendFn; the host adds the line end.
        sendFn(cmd)
        return null
    }

    private fun logNote(args: Array<Any>): Any? {
        val text = args.getOrNull(0)?.toString().orEmpty()
        // Mirror script error entries into the ScriptErrorLog.
        if (text.startsWith("[TRIG-ERR]") ||
            text.startsWith("[ALIAS-ERR]") ||
            text.startsWith("[TRIG-PATTERN-ERR]") ||
            text.startsWith("[Lua54]")) {
            ScriptErrorLog.log("script", text)
        }
        noteFn(text); return null
    }

    /**
     * Install or update a Lua package from a URL: (name, url).
     */
    private fun installScriptFromArgs(args: Array<Any>): Any? {
        val rawName = args.getOrNull(0) as? String ?: ""
        val url = args.getOrNull(1) as? String ?: ""
        installScriptFromUrl(rawName, url)
        return null
    }

    /**
     * Matches a line against a cached pattern and stashes the groups for
     * pcreGroup. Returns the group count (group 0 is the full match),
     * -1 (no match), -2 (bad regex) or -3 (deadline hit).
     *
     * The line is wrapped in DeadlineCharSequence with a 100 ms deadline, so a
     * pathological pattern gives up instead of matching unbounded.
     */
    private fun pcreMatch(args: Array<Any>): Any? {
        val pattern = args.getOrNull(0) as? String ?: return -1L
        val line = args.getOrNull(1) as? String ?: return -1L
        // 100 ms deadline; a pathological pattern gets caught here.
        val deadline = System.nanoTime() + 100_000_000L
        val guarded = DeadlineCharSequence(line, deadline)
        return try {
            // A pattern that fails to compile is not cached. It is retried on each call and
            // returns -2 each time.
            val p = pcreCache.getOrPut(pattern) { Pattern.compile(pattern) }
            val m = p.matcher(guarded)
            val ok = try {
                m.find()
            } catch (_: RegexDeadline) {
                // Every failure path clears all three pieces of match state, so pcreGroup and the
                // named lookups return null instead of values from an earlier line.
                pcreGroups = emptyList(); pcreNamed = emptyMap(); pcreNamesCsv = ""
                return -3L
            }
            if (!ok) {
                pcreGroups = emptyList(); pcreNamed = emptyMap(); pcreNamesCsv = ""
                return -1L
            }
            // Collect every group; group 0 is the full match.
            val groups = ArrayList<String?>(m.groupCount() + 1)
            for (i in 0..m.groupCount()) groups.add(m.group(i))
            pcreGroups = groups
            // Named groups: parse the names from the pattern and resolve
            // each from the match just done.
            val names = Regex("""\(\?<([A-Za-z][A-Za-z0-9]*)>""").findAll(pattern)
                .map { it.groupValues[1] }.toList()
            val nm = LinkedHashMap<String, String?>()
            // A name that the parse found but the matcher cannot resolve maps to null instead of
            // failing the whole match.
            for (n in names) nm[n] = try { m.group(n) } catch (_: Throwable) { null }
            pcreNamed = nm
            pcreNamesCsv = names.joinToString(",")
            m.groupCount().toLong()
        } catch (_: Throwable) {
            pcreGroups = emptyList(); pcreNamed = emptyMap(); pcreNamesCsv = ""
            -2L
        }
    }

    private fun pcreGroup(args: Array<Any>): Any? {
        // A missing or out-of-range index returns null. Fractional indexes are truncated toward
        // zero.
        val idx = (args.getOrNull(0) as? Number)?.toInt() ?: return null
        return pcreGroups.getOrNull(idx)
    }

    private fun pcreNamedGroup(args: Array<Any>): Any? {
        val name = args.getOrNull(0) as? String ?: return null
        return pcreNamed[name]
    }

    /**
     * An empty list of names is reported as null, so a match without named groups looks the same
     * as no match.
     */
    private fun pcreNamesCsvOrNull(args: Array<Any>): Any? =
        if (pcreNamesCsv.isEmpty()) null else pcreNamesCsv

    private fun resumeSending(args: Array<Any>): Any? {
        sendPaused = false
        try { sendResumeFuture?.cancel(false) } catch (_: Throwable) {}
        noteFn("[guard] Lua sending resumed.")
        return null
    }

    private fun installFromSourceCmd(args: Array<Any>): Any? { installFromSource(); return null }

    private fun setUpdateSourceCmd(args: Array<Any>): Any? {
        val repo = args.getOrNull(0) as? String ?: return null
        setUpdateSource(repo); return null
    }

    private fun getUpdateSourceCmd(args: Array<Any>): Any? = getUpdateSource()

    private fun setVar(args: Array<Any>): Any? {
        val key = args.getOrNull(0) as? String ?: return null
        val value = args.getOrNull(1)
        // Passing nil removes the variable. Any other value is stored as its string form.
        if (value == null) vars.remove(key) else vars[key] = value.toString()
        return null
    }

    private fun createTimer(args: Array<Any>): Any? {
        if (closed) return null
        val seconds = (args.getOrNull(0) as? Number)?.toDouble() ?: return null
        val repeating = args.getOrNull(1) as? Boolean ?: false
        val id = nextTimerId.getAndIncrement()
        // The delay is truncated to whole milliseconds and raised to at least 1. For example,
        // 0.0004 s becomes 0 ms and then 1 ms, and 2.5 s becomes 2500 ms. A repeating timer uses
        // the same value for its first delay and its period.
        val millis = (seconds * 1000.0).toLong().coerceAtLeast(1)
        val f = if (repeating) {
            executor.scheduleAtFixedRate({ runTimerSafely(id) }, millis, millis, TimeUnit.MILLISECONDS)
        } else {
            executor.schedule({
                // A one-shot timer removes its own entry after running, even if the callback
                // throws, so its id stops being cancellable once it has fired.
                try { runTimerSafely(id) } finally { pendingTimers.remove(id) }
            }, millis, TimeUnit.MILLISECONDS)
        }
        // The id is registered only after scheduling returns.
        pendingTimers[id] = f
        return id
    }

    /**
     * downloadFile(saveTo, url): hands the download to kickDownload.
     * Returns false when an argument is missing, true otherwise.
     */
    private fun downloadFile(args: Array<Any>): Any? {
        // A missing or non-string argument returns false without starting anything. Otherwise true
        // is returned before the download has run.
        val saveTo = args.getOrNull(0) as? String ?: return false
        val url = args.getOrNull(1) as? String ?: return false
        kickDownload(saveTo, url)
        return true
    }

    // ===== persistence =====

    private fun persistDb(args: Array<Any>): Any? {
        val serialized = args.getOrNull(0) as? String ?: return null
        val f = dbPersistFile?.takeIf { !dbRestoreFailed } ?: return null
        try {
            // Atomic write: a kill mid-write must not truncate the store.
            f.parentFile?.mkdirs()
            val tmp = java.io.File(f.parentFile, f.name + ".tmp")
            tmp.writeText(serialized, Charsets.UTF_8)
            // If the rename fails, the store is written in place and the temporary file is
            // removed. In that case the write is no longer atomic. All errors are swallowed, so a
            // write failure never reaches the script.
            if (!tmp.renameTo(f)) { f.writeText(serialized, Charsets.UTF_8); tmp.delete() }
        } catch (_: Throwable) {}
        return null
    }

    /** Dispatch a single line of game text against triggers. */
    fun dispatchLine(line: String) {
        if (closed) return
        if (!luaLock.tryLock(LOCK_TIMEOUT_MS, java.util.concurrent.TimeUnit.MILLISECONDS)) {
            // Skip this trigger dispatch — Lua is stuck or disconnecting.
            noteFn("[Lua54] trigger dispatch skipped — Lua busy (${LOCK_TIMEOUT_MS}ms)")
            return
        }
        try {
            // `closed` is checked again after the lock is taken, because close() may have finished
            // while this thread waited in tryLock.
            if (closed) return
            engine.callGlobal("mud._runTriggers", line)
        } finally { luaLock.unlock() }
    }

    /** Dispatch a Mudlet event. Mirrors raiseEvent(name, arg1, arg2). */
    fun dispatchEvent(eventName: String, vararg args: String) {
        if (closed) return
        // Unlike dispatchLine, a busy engine drops the event with no note.
        if (!luaLock.tryLock(LOCK_TIMEOUT_MS, java.util.concurrent.TimeUnit.MILLISECONDS)) return
        try {
            if (closed) return
            // Slot 0 carries the event name, followed by the string arguments, matching
            // raiseEvent(name, ...).
            val luaArgs = arrayOfNulls<Any>(args.size + 1)
            luaArgs[0] = eventName
            for (i in args.indices) luaArgs[i + 1] = args[i]
            engine.callGlobal("raiseEvent", *luaArgs)
        } catch (_: Throwable) {
            // Errors escaping raiseEvent are ignored.
        } finally { luaLock.unlock() }
    }

    /** Try alias regexes. Returns true if an alias matched. */
    fun tryAlias(input: String): Boolean {
        if (closed) return false
        // shorter timeout (250ms). If Lua is busy for that
        // long, the raw input goes to the MUD rather than queue.
        if (!luaLock.tryLock(250, java.util.concurrent.TimeUnit.MILLISECONDS)) {
            noteFn("[Lua54] alias skipped — Lua busy (250ms); sent to MUD")
            return false
        }
        try {
            if (closed) return false
            val r = engine.callGlobal("mud._runAliases", input)
            // Only a Boolean true counts as a match; any other Lua return value counts as no
            // alias.
            return r == true
        } finally { luaLock.unlock() }
    }

    private fun runTimerSafely(id: Long) {
        if (closed) return
        // A timer that cannot get the lock within 2 s is dropped for good. It was already removed
        // from pendingTimers, so it cannot be cancelled either.
        if (!luaLock.tryLock(LOCK_TIMEOUT_MS, java.util.concurrent.TimeUnit.MILLISECONDS)) {
            // No retry — the timer just misses this fire.
            return
        }
        try {
            if (closed) return
            try {
                engine.callGlobal("mud._runTimer", id)
            } catch (e: Throwable) {
                noteFn("[Lua54] timer $id crashed: ${e.message}")
            }
        } finally { luaLock.unlock() }
    }

    fun triggerCount(): Int {
        if (closed) return 0
        if (!luaLock.tryLock(LOCK_TIMEOUT_MS, java.util.concurrent.TimeUnit.MILLISECONDS)) return 0
        try {
            if (closed) return 0
            // Any result that is not a Long, including null from an error, reads as 0.
            return (engine.callGlobal("mud._triggerCount") as? Long)?.toInt() ?: 0
        } finally { luaLock.unlock() }
    }

    fun aliasCount(): Int {
        if (closed) return 0
        if (!luaLock.tryLock(LOCK_TIMEOUT_MS, java.util.concurrent.TimeUnit.MILLISECONDS)) return 0
        try {
            if (closed) return 0
            return (engine.callGlobal("mud._aliasCount") as? Long)?.toInt() ?: 0
        } finally { luaLock.unlock() }
    }

    @Throws(InterruptedException::class)
    fun aliasNames(): String {
        if (closed) return "(shim closed)"
        // Status strings stand in for the names so the caller can show them directly.
        if (!luaLock.tryLock(LOCK_TIMEOUT_MS, java.util.concurrent.TimeUnit.MILLISECONDS)) return "(busy)"
        try {
            if (closed) return "(shim closed)"
            return (engine.callGlobal("mud._aliasNames") as? String) ?: "(unavailable)"
        } finally { luaLock.unlock() }
    }

    fun timerCount(): Int {
        if (closed) return 0
        if (!luaLock.tryLock(LOCK_TIMEOUT_MS, java.util.concurrent.TimeUnit.MILLISECONDS)) return 0
        try {
            if (closed) return 0
            return (engine.callGlobal("mud._timerCount") as? Long)?.toInt() ?: 0
        } finally { luaLock.unlock() }
    }

    fun runStringSync(source: String, chunkName: String): String? {
        if (closed) return "shim closed"
        // 15s timeout for manual operations
        if (!luaLock.tryLock(15_000L, java.util.concurrent.TimeUnit.MILLISECONDS)) {
            return "Lua engine busy (15s)"
        }
        try {
            if (closed) return "shim closed"
            return engine.runString(source, chunkName)
        } finally { luaLock.unlock() }
    }

    /** Cancel all pending timers and ask the Lua shim to drop its
     *  handlers. */
    fun resetHandlers() {
        // Cancel futures first so we don't re-enter Lua during reset.
        for ((_, f) in pendingTimers) runCatching { f.cancel(false) }
        pendingTimers.clear()
        // Ask the Lua shim to drop its _timers / _triggers tables too.
        if (closed) return
        if (!luaLock.tryLock(LOCK_TIMEOUT_MS, java.util.concurrent.TimeUnit.MILLISECONDS)) return
        try {
            if (closed) return
            engine.callGlobal("mud._resetAll")
        } finally { luaLock.unlock() }
    }

    override fun close() {
        // Acquire the Lua lock so any in-flight handler finishes
        // first. Later timer tasks hit the `closed` check and exit.
        luaLock.withLock {
            // Returning from inside withLock still releases the lock, so a second close() is a
            // no-op.
            if (closed) return
            // Cancel the pending db flush first; mayInterruptIfRunning=true
            // interrupts an in-flight worker.
            runCatching { dbFlushFuture?.cancel(true) }
            dbFlushFuture = null
            // Cancel any scheduled timer tasks that haven't started.
            for ((_, f) in pendingTimers) runCatching { f.cancel(true) }
            pendingTimers.clear()
            // Final synchronous flush of pending db writes via _dbFlush.
            runCatching { engine.callGlobal("_dbFlush") }
            // This is set last and under the lock, so every locked path that checks it afterwards
            // sees it and exits.
            closed = true
        }
    }

    private fun stripMudletColorTags(s: String): String {
        // Mudlet color word names — match both forms:
        //   <tagname>                       (e.g. <yellow>)
        //   <:tagname>                      (foreground)
        //   <::name>                        (background)
        //   <#hex>                          (e.g. <#ff00ff>)
        //   <b><i><u> <reset> <r>           (style ON/OFF)
        // Plain regex covers all of these.
        return s.replace(Regex("<[^<>]+>"), "")
    }

    private fun gmcpLookup(path: String): Any? {
        // 1. Exact key, then the canonical GMCP→MSDP mapping.
        msdp[path]?.let { return coerceNumberOrString(it) }
        // A mapped key that is missing from msdp returns null at once, without trying the
        // last-segment fallbacks below.
        GMCP_TO_MSDP[path]?.let { return msdp[it]?.let { v -> coerceNumberOrString(v) } }
        // 2. Last segment, as-is then uppercased (e.g. "char.name" → "NAME").
        val last = path.substringAfterLast('.')
        msdp[last]?.let { return coerceNumberOrString(it) }
        msdp[last.uppercase()]?.let { return coerceNumberOrString(it) }
        return null
    }

    private fun escapeForLuaString(s: String): String {
        val sb = StringBuilder("\"")
        // Only these five characters are escaped. Everything else, including other control
        // characters, is copied as is into the literal.
        for (c in s) when (c) {
            '"' -> sb.append("\\\"")
            '\\' -> sb.append("\\\\")
            '\n' -> sb.append("\\n")
            '\r' -> sb.append("\\r")
            '\t' -> sb.append("\\t")
            else -> sb.append(c)
        }
        sb.append('"')
        return sb.toString()
    }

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
            val err = error
            try {
                // dispatchEvent takes the Lua lock and checks `closed`.
                executor.execute {
                    if (err == null) dispatchEvent("sysDownloadDone", saveTo, url)
                    else dispatchEvent("sysDownloadError", err, url, saveTo)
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
        Thread({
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
        Thread({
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

        /**
         * The Lua half of the shim, run by [install] after the `mud._*` host functions are
         * registered: the `mud` API and the Mudlet globals scripts use, and the functions the
         * host calls (`mud._runTriggers`, `mud._runAliases`, `mud._runTimer`, the counts,
         * `mud._resetAll`, `raiseEvent`, `_dbRestore`, `_dbFlush`). A Kotlin raw string: no
         * dollar sign before a letter or brace, no three double quotes in a row.
         */
        private const val SHIM_SOURCE: String = """
local triggers, aliases, timers, handlers = {}, {}, {}, {}
local nextId = 0
local function newId() nextId = nextId + 1; return nextId end
local function copy(t) return table.move(t, 1, #t, 1, {}) end

-- ── mud API ──
function mud.send(cmd) mud._send(tostring(cmd)) end
function mud.note(text) mud._note(tostring(text)) end
function mud.msdp(key) return mud._msdp(tostring(key)) end

mud.vars = setmetatable({}, {
    __index = function(_, k) return mud._varGet(tostring(k)) end,
    -- a nil value removes the variable; others are stored as text
    __newindex = function(_, k, v) mud._varSet(tostring(k), v) end,
})

-- PCRE match through the host: the groups (unmatched ones as "") and
-- the named groups as matches[name], or nil when the line doesn't match.
local function regexMatch(pattern, subject)
    local n = mud._pcreFind(pattern, subject)
    if n < 0 then return nil end
    local m = {}
    for i = 0, n do m[i + 1] = mud._pcreGroup(i) or "" end
    for name in (mud._pcreNames() or ""):gmatch("[^,]+") do m[name] = mud._pcreNamed(name) or "" end
    return m, n
end

local function addTrigger(pattern, fn, name, regex)
    assert(type(fn) == "function", "trigger callback must be a function")
    pattern = tostring(pattern)
    local ok, err = true, "bad regex"
    if regex then ok = mud._pcreFind(pattern, "") ~= -2 else ok, err = pcall(string.find, "", pattern) end
    if not ok then
        mud.note("[TRIG-PATTERN-ERR] bad trigger pattern '" .. pattern .. "': " .. tostring(err))
        return nil
    end
    local t = { id = newId(), pattern = pattern, fn = fn, name = name, regex = regex, enabled = true }
    triggers[#triggers + 1] = t
    return t.id
end

-- mud.trigger: a Lua pattern (as on LuaJ); mud.triggerRegex: a PCRE regex.
-- The callback gets the line, then the captures; `matches` holds the
-- whole match, then the captures.
function mud.trigger(pattern, fn, name) return addTrigger(pattern, fn, name, false) end
function mud.triggerRegex(pattern, fn, name) return addTrigger(pattern, fn, name, true) end

-- mud.alias(name, fn): fn(rest) when the input's first word is the name;
-- otherwise the name is a regex the whole input must match, and fn gets
-- its captures.
function mud.alias(pattern, fn)
    assert(type(fn) == "function", "alias callback must be a function")
    local a = { id = newId(), pattern = tostring(pattern), fn = fn }
    aliases[#aliases + 1] = a
    return a.id
end

local function addTimer(seconds, fn, repeating)
    assert(type(fn) == "function", "timer callback must be a function")
    local id = mud._scheduleTimer(tonumber(seconds) or 0, repeating)
    if id then timers[id] = { fn = fn, repeating = repeating } end
    return id
end
function mud.timer(seconds, fn) return addTimer(seconds, fn, false) end
function mud.tick(seconds, fn) return addTimer(seconds, fn, true) end
function mud.cancel(id)
    id = tonumber(id)
    if id == nil then return false end
    timers[id] = nil
    return mud._cancelTimer(id)
end

-- ── called by the host ──
local function fireTrigger(t, line)
    local m, n
    if t.regex then
        m, n = regexMatch(t.pattern, line)
    else
        local r = table.pack(string.find(line, t.pattern))
        if r[1] then
            m, n = { line:sub(r[1], r[2]) }, r.n - 2
            for i = 3, r.n do m[i - 1] = r[i] end
        end
    end
    if not m then return end
    matches = m
    t.fn(line, table.unpack(m, 2, n + 1))
end

function mud._runTriggers(line)
    line = tostring(line or "")
    for _, t in ipairs(copy(triggers)) do
        if t.enabled then
            local ok, err = pcall(fireTrigger, t, line)
            if not ok then mud.note("[TRIG-ERR] '" .. t.pattern .. "': " .. tostring(err)) end
        end
    end
end

-- User commands the host functions serve; they are no aliases, so they
-- survive mud._resetAll and stay out of the counts.
local commands = {
    ckresume = function() mud._resumeSends() end,
    -- ckupdate · ckupdate set [url] · ckupdate [name] <url>
    ckupdate = function(rest)
        local a, b = rest:match("^(%S*)%s*(.-)$")
        if a == "" then mud._installFromSource()
        elseif a == "set" and b == "" then mud.note("[ckupdate] source: " .. (mud._getUpdateSource() or "(none)"))
        elseif a == "set" then mud._setUpdateSource(b)
        elseif b == "" then mud._installScriptFromUrl("", a)
        else mud._installScriptFromUrl(a, b) end
    end,
}

function mud._runAliases(input)
    local line = tostring(input or ""):match("^%s*(.-)%s*$")
    if line == "" then return false end
    local word, rest = line:match("^(%S+)%s*(.*)$")
    if commands[word] then commands[word](rest); return true end
    for _, a in ipairs(copy(aliases)) do
        local m, n
        if a.pattern == word then m, n = { line, rest }, 1
        else m, n = regexMatch("^(?:" .. a.pattern .. ")$", line) end
        if m then
            matches = m
            local ok, err = pcall(a.fn, table.unpack(m, 2, n + 1))
            if not ok then mud.note("[ALIAS-ERR] '" .. a.pattern .. "': " .. tostring(err)) end
            -- taken even when the callback failed, so the raw input isn't sent too
            return true
        end
    end
    return false
end

function mud._runTimer(id)
    local t = timers[id]
    if not t then return end
    if not t.repeating then timers[id] = nil end
    local ok, err = pcall(t.fn)
    if not ok then mud.note("[Lua54] timer " .. tostring(id) .. " error: " .. tostring(err)) end
end

function mud._triggerCount() return #triggers end
function mud._aliasCount() return #aliases end
function mud._timerCount()
    local n = 0
    for _ in pairs(timers) do n = n + 1 end
    return n
end
function mud._aliasNames()
    local names = {}
    for i, a in ipairs(aliases) do names[i] = a.pattern end
    return table.concat(names, ", ")
end

function mud._resetAll()
    triggers, aliases, timers, handlers = {}, {}, {}, {}
    -- The host cancelled ZS's pending save with the other timers: save now.
    if ZS and ZS._flushPending then
        ZS._flushPending = false
        ZS._flush()
    end
end

-- ── events ──
function registerAnonymousEventHandler(event, fn)
    handlers[event] = handlers[event] or {}
    table.insert(handlers[event], fn)
    return newId()
end

-- Handlers get the event name, then the arguments; a handler given as a
-- name is looked up when the event is raised.
function raiseEvent(name, ...)
    for _, fn in ipairs(copy(handlers[name] or {})) do
        if type(fn) == "string" then fn = _G[fn] end
        local ok, err = pcall(fn, name, ...)
        if not ok then mud.note("[Lua54] event " .. tostring(name) .. " handler error: " .. tostring(err)) end
    end
end

-- ── Mudlet globals ──
function send(cmd) mud.send(cmd) end
local function echoLike(text) mud.note(mud._stripMudletColorTags(tostring(text))) end
echo, cecho, decho, hecho, display = echoLike, echoLike, echoLike, echoLike, echoLike
function print(...)
    local parts = table.pack(...)
    for i = 1, parts.n do parts[i] = tostring(parts[i]) end
    mud.note(table.concat(parts, "\t", 1, parts.n))
end

function tempTimer(seconds, fn) return mud.timer(seconds, fn) end
function killTimer(id) return mud.cancel(id) end
-- tempTrigger takes a Lua pattern, as on LuaJ
function tempTrigger(pattern, fn) return mud.trigger(pattern, fn) end
function tempRegexTrigger(pattern, fn) return mud.triggerRegex(pattern, fn) end
-- by the name given to mud.trigger / mud.triggerRegex
function enableTrigger(name)
    for _, t in ipairs(triggers) do if t.name == name then t.enabled = true end end
end
function disableTrigger(name)
    for _, t in ipairs(triggers) do if t.name == name then t.enabled = false end end
end
function killTrigger(name)
    for i = #triggers, 1, -1 do
        if triggers[i].name == name then table.remove(triggers, i) end
    end
end

function getVariable(key) return mud.vars[key] end
function setVariable(key, value) mud.vars[key] = value end

-- gmcp.Char.Vitals.hp and the like, read from the MSDP values
local function gmcpNode(path)
    return setmetatable({}, { __index = function(_, key)
        local p = path == "" and tostring(key) or (path .. "." .. tostring(key))
        local v = mud._gmcpLookup(p)
        if v ~= nil then return v end
        if mud._gmcpIsPrefix(p) then return gmcpNode(p) end
        return nil
    end })
end
gmcp = gmcpNode("")

function getMudletHomeDir() return _mudletHomeDir end
-- Raises sysDownloadDone(file, url) or sysDownloadError(error, url, file).
function downloadFile(saveTo, url) return mud._downloadFile(saveTo, url) end

-- ── db: a table kept across sessions through mud._dbPersist ──
db = db or {}
local plain = { string = true, number = true, boolean = true }
local function serialize(v, seen)
    if type(v) ~= "table" then return string.format("%q", v) end
    if seen[v] then return "nil" end
    seen[v] = true
    local out = {}
    for k, x in pairs(v) do
        if plain[type(k)] and (plain[type(x)] or type(x) == "table") then
            out[#out + 1] = "[" .. serialize(k, seen) .. "]=" .. serialize(x, seen)
        end
    end
    seen[v] = nil
    return "{" .. table.concat(out, ",") .. "}"
end

function _dbFlush()
    if type(db) == "table" then mud._dbPersist(serialize(db, {})) end
end

function _dbRestore(text)
    -- text-only chunk with an empty environment: the data is a table literal
    local f, err = load("return " .. tostring(text), "=dbrestore", "t", {})
    local ok, t = pcall(f or error, err)
    -- a text that is no table is raised, so the host keeps the saved file
    if not ok or type(t) ~= "table" then error("db file unreadable: " .. tostring(t), 0) end
    for k, v in pairs(t) do db[k] = v end
end
"""
    }
}
