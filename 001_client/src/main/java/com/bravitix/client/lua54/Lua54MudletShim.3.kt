package com.bravitix.client.lua54

import com.bravitix.client.DiagnosticLogger
import com.bravitix.client.ScriptErrorLog
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.regex.Pattern

/**
 * Mudlet API shim: host functions exposed to Lua 5.4 scripts.
 */
class Lua54MudletShim(
    private val sendFn: (String) -> Unit,
    private val noteFn: (String) -> Unit,
    /** MSDP values. */
    private val msdp: MutableMap<String, String> = mutableMapOf(),
    /** Script variables. */
    private val vars: MutableMap<String, String> = mutableMapOf(),
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(),
    /** Optional file the db store is persisted to, written atomically. */
    private val dbPersistFile: java.io.File? = null,
    /** Host callback persisting the zs store; null = in-memory only */
    private val zsPersistFn: ((String) -> Unit)? = null
) : AutoCloseable {

    // ────────────── pcre match state / send guard ──────────────

    private var pcreGroups: List<String?> = emptyList()

    /** Named capture groups from the LAST pcreMatch, keyed by group name. */
    private var pcreNamed: Map<String, String?> = emptyMap()

    /** Group names (comma-joined) from the LAST pcreMatch. */
    private var pcreNamesCsv: String = ""

    /**
     * Compiled patterns keyed on the raw pattern string, so callers that
     * match in a hot loop don't recompile their regex on every call.
     */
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

    private fun sendCommand(args: Array<Any?>): Any? {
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
        // A trailing CRLF is added unless the command already ends with "\n", so scripts that
        // supply their own line ending don't send a blank extra line.
        sendFn(if (cmd.endsWith("\n")) cmd else cmd + "\r\n")
        return null
    }

    private fun logNote(args: Array<Any?>): Any? {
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
    private fun installScriptFromArgs(args: Array<Any?>): Any? {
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
     * The line is wrapped in GuardedLine with a 100 ms deadline, so a
     * pathological pattern gives up instead of matching unbounded.
     */
    private fun pcreMatch(args: Array<Any?>): Any? {
        val pattern = args.getOrNull(0) as? String ?: return -1L
        val line = args.getOrNull(1) as? String ?: return -1L
        // 100 ms deadline; a pathological pattern gets caught here.
        val deadline = System.nanoTime() + 100_000_000L
        val guarded = GuardedLine(line, deadline)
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

    private fun pcreGroup(args: Array<Any?>): Any? {
        // A missing or out-of-range index returns null. Fractional indexes are truncated toward
        // zero.
        val idx = (args.getOrNull(0) as? Number)?.toInt() ?: return null
        return pcreGroups.getOrNull(idx)
    }

    private fun pcreNamedGroup(args: Array<Any?>): Any? {
        val name = args.getOrNull(0) as? String ?: return null
        return pcreNamed[name]
    }

    /**
     * An empty list of names is reported as null, so a match without named groups looks the same
     * as no match.
     */
    private fun pcreNamesCsvOrNull(args: Array<Any?>): Any? =
        if (pcreNamesCsv.isEmpty()) null else pcreNamesCsv

    private fun resumeSending(args: Array<Any?>): Any? {
        sendPaused = false
        try { sendResumeFuture?.cancel(false) } catch (_: Throwable) {}
        noteFn("[guard] Lua sending resumed.")
        return null
    }

    private fun installFromSourceCmd(args: Array<Any?>): Any? { installFromSource(); return null }

    private fun setUpdateSourceCmd(args: Array<Any?>): Any? {
        val repo = args.getOrNull(0) as? String ?: return null
        setUpdateSource(repo); return null
    }

    private fun getUpdateSourceCmd(args: Array<Any?>): Any? = getUpdateSource()

    private fun msdpValue(args: Array<Any?>): Any? {
        val key = args.getOrNull(0) as? String ?: return null
        return msdp[key]
    }

    private fun varValue(args: Array<Any?>): Any? {
        val key = args.getOrNull(0) as? String ?: return null
        return vars[key]
    }

    private fun setVar(args: Array<Any?>): Any? {
        val key = args.getOrNull(0) as? String ?: return null
        val value = args.getOrNull(1)
        // Passing nil removes the variable. Any other value is stored as its string form.
        if (value == null) vars.remove(key) else vars[key] = value.toString()
        return null
    }

    private val pendingTimers = java.util.concurrent.ConcurrentHashMap<Long,
        java.util.concurrent.ScheduledFuture<*>>()
    private val nextTimerId = AtomicLong(1)
    private var closed = false

    private fun createTimer(args: Array<Any?>): Any? {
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

    private fun cancelTimer(args: Array<Any?>): Any? {
        val id = (args.getOrNull(0) as? Number)?.toLong() ?: return false
        // cancel(false) lets a callback that is already running finish. It only stops future runs.
        // Returns true only if the id was still pending.
        val f = pendingTimers.remove(id); if (f != null) { f.cancel(false); return true }
        return false
    }

    private fun stripColors(args: Array<Any?>): Any? =
        stripMudletColorTags(args.getOrNull(0) as? String ?: "")

    private fun gmcpValue(args: Array<Any?>): Any? {
        val path = args.getOrNull(0) as? String ?: return null
        return gmcpLookup(path)
    }

    // Whether the path falls under a known GMCP prefix; false when no path is given.
    private fun isGmcpPrefixKnown(args: Array<Any?>): Any? {
        val path = args.getOrNull(0) as? String ?: return false
        return isGmcpKnownPrefix(path)
    }

    /**
     * downloadFile(saveTo, url): hands the download to kickDownload.
     * Returns false when an argument is missing, true otherwise.
     */
    private fun downloadFile(args: Array<Any?>): Any? {
        // A missing or non-string argument returns false without starting anything. Otherwise true
        // is returned before the download has run.
        val saveTo = args.getOrNull(0) as? String ?: return false
        val url = args.getOrNull(1) as? String ?: return false
        kickDownload(saveTo, url)
        return true
    }

    // ===== persistence =====

    private fun persistDb(args: Array<Any?>): Any? {
        val serialized = args.getOrNull(0) as? String ?: return null
        val f = dbPersistFile ?: return null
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

    private fun persistZs(args: Array<Any?>): Any? {
        val s = args.getOrNull(0) as? String ?: return null
        // With no host callback, the zs store stays in memory only. Callback errors are swallowed.
        try { zsPersistFn?.invoke(s) } catch (_: Throwable) {}
        return null
    }

    companion object
}
