package com.bravitix.client.lua54

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.withLock

class Lua54MudletShim(
    private val engine: Lua54Engine,
    private val sendFn: (text: String) -> Unit,
    private val noteFn: (text: String) -> Unit,
    private val msdp: Map<String, String>,
    private val vars: MutableMap<String, String> = mutableMapOf(),
    private val executor: ScheduledExecutorService,
    /** If set, the persisted db tree is restored from this file at
     *  install time. */
    private val dbPersistFile: File? = null,
    private val pluginsDirProvider: (() -> File)? = null,
    private val reloadFn: (() -> Unit)? = null,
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
    private var pcreNamed: Map<String, String> = emptyMap()
    private var pcreNamesCsv: String = ""

    /** Compiled Java Pattern objects keyed on the pattern string, so
     *  trigger / alias dispatch doesn't recompile every pattern.
     *  The cache is unbounded. */
    private val pcreCache = java.util.concurrent.ConcurrentHashMap<String, java.util.regex.Pattern>()

    // Send rate limiter: at most SEND_MAX_PER_WINDOW sends per
    // SEND_WINDOW_MS ms; the same command sent REPEAT_MAX times
    // within REPEAT_WINDOW_MS is dropped.
    private val sendLog = java.util.ArrayDeque<Pair<Long, String>>()  // (timestamp_ms, command)
    private val SEND_WINDOW_MS = 1_000L
    private val SEND_MAX_PER_WINDOW = 30
    private val REPEAT_WINDOW_MS = 2_500L
    private val REPEAT_MAX = 10

    fun install(): String? {
        // Register the host functions BEFORE loading the Lua shim source
        // so top-level statements in it can call them.
        engine.register("mud._send") { args ->
            val cmd = args[0] as? String ?: return@register null
            val nowMs = System.currentTimeMillis()
            // The log is trimmed by REPEAT_WINDOW_MS (2.5 s), not SEND_WINDOW_MS, because the
            // repeat check needs the longer history. The 1 s rate count below filters the same
            // deque by timestamp instead of trimming it.
            while (sendLog.isNotEmpty() && nowMs - sendLog.peekFirst().first > REPEAT_WINDOW_MS) {
                sendLog.removeFirst()
            }
            // This counts identical commands still inside the 2.5 s window. With REPEAT_MAX 10,
            // the 11th identical send in that window is dropped, while a different command can
            // still go through.
            val repeatCount = sendLog.count { it.second == cmd }
            if (repeatCount >= REPEAT_MAX) {
                noteFn("[Lua54] dropped repeated send of '${cmd.take(40)}' ($repeatCount in ${REPEAT_WINDOW_MS}ms)")
                return@register null
            }
            // This counts only entries from the last 1 000 ms, out of a deque that can reach back
            // 2 500 ms. Dropped sends never enter the log, so they do not extend either window.
            val recentCount = sendLog.count { nowMs - it.first <= SEND_WINDOW_MS }
            if (recentCount >= SEND_MAX_PER_WINDOW) {
                noteFn("⚠ Send rate cap hit ($SEND_MAX_PER_WINDOW / ${SEND_WINDOW_MS}ms) — dropped: ${cmd.take(60)}")
                return@register null
            }
            // Only sends that pass both checks are logged, right before they go out.
            sendLog.addLast(nowMs to cmd)
            sendFn(cmd)
            null
        }
        engine.register("mud._note") { args ->
            noteFn(args[0] as? String ?: "")
            null
        }
        // Runs a named script body; returns the error message or nil.
        engine.register("mud._installScript") { args ->
            val name = args[0] as? String ?: ""
            val body = args[1] as? String ?: return@register "no script body"
            engine.runString(body, "=$name")
        }
        // PCRE bindings. Pattern.matcher.find() drives the first
        // match; we capture groups + named groups into host-side
        // state that subsequent _pcreGroup / _pcreNamed calls read.
        // Single-call mud._pcreFind avoids passing a Matcher across
        // the bridge.
        engine.register("mud._pcreFind") { args ->
            val pat = args[0] as? String ?: return@register false
            val subj = args[1] as? String ?: return@register false
            val re = try {
                // A pattern that fails to compile throws inside getOrPut, so nothing is cached and
                // the same bad pattern is compiled and reported again on every call.
                pcreCache.getOrPut(pat) { java.util.regex.Pattern.compile(pat) }
            } catch (e: Exception) {
                noteFn("[Lua54] bad regex: ${e.message}")
                return@register false
            }
            val m = re.matcher(subj)
            // On no match the previous groups and names are kept, so _pcreGroup reads after a
            // false result return stale values.
            if (!m.find()) return@register false
            // 1-based start positions; 0 for groups that didn't take part.
            val starts = LongArray(m.groupCount() + 1) { i ->
                if (m.start(i) < 0) 0L else m.start(i) + 1L
            }
            // Store the captured group VALUES (strings) — used by
            // subsequent pcreGroup/pcreNamed Lua-side reads.
            pcreGroups = List(m.groupCount() + 1) { m.group(it) }
            // Build a name → group-value map from the Pattern's named
            // groups; if they can't be read, the map stays empty.
            val namedMap = HashMap<String, String>()
            try {
                // The names come from Pattern's private "namedGroups" field via reflection. If the
                // runtime refuses access or the field is absent, the catch leaves the map empty
                // and _pcreNamed returns "" for every name.
                val namesMap = re::class.java.getDeclaredField("namedGroups").apply { isAccessible = true }.get(re) as? Map<*, *>
                namesMap?.forEach { (k, v) ->
                    val name = k as? String ?: return@forEach
                    val groupIdx = v as? Int ?: return@forEach
                    namedMap[name] = m.group(groupIdx) ?: ""
                }
            } catch (_: Exception) {
                // fall through with empty named map
            }
            pcreNamed = namedMap
            pcreNamesCsv = namedMap.keys.joinToString(",")
            starts.toList()
        }
        engine.register("mud._pcreGroup") { args ->
            val i = (args[0] as? Number)?.toInt() ?: 0
            // An index out of range, or a group that did not match, both read as "".
            pcreGroups.getOrElse(i) { "" } ?: ""
        }
        engine.register("mud._pcreNamed") { args ->
            pcreNamed[args[0] as? String] ?: ""
        }
        engine.register("mud._pcreNames") { _ -> pcreNamesCsv }
        // Reset the send-rate window so sends work again right away.
        engine.register("mud._resumeSends") { _ ->
            sendLog.clear()
            null
        }
        // Asks the host to reload its installed packages.
        engine.register("mud._installFromSource") { _ ->
            reloadFn?.invoke()
            null
        }
        engine.register("mud._setUpdateSource") { args ->
            val url = args[0] as? String ?: ""
            vars["mud.updateSource"] = url
            null
        }
        engine.register("mud._getUpdateSource") { _ ->
            vars["mud.updateSource"] ?: ""
        }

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
        engine.register("mud._varSet") { args ->
            val key = args[0] as? String ?: ""
            // Writes go to the `vars` map passed into the constructor;
            // a nil value removes the key.
            val v = args[1] as? String
            if (v == null) {
                vars.remove(key)
            } else {
                vars[key] = v
            }
            null
        }
        engine.register("mud._scheduleTimer") { args ->
            // mud._scheduleTimer(seconds) — schedules mud._runTimer(id)
            // on the executor and returns the new timer id.
            if (closed) return@register null
            val seconds = (args[0] as? Number)?.toDouble() ?: 0.0
            // Seconds become milliseconds by truncation, so 1.5 gives 1500 and 0.0004 gives 0.
            // Negative or non-numeric delays run as soon as possible.
            val delay = (seconds * 1000).toLong().coerceAtLeast(0L)
            val timerId = nextTimerId.getAndIncrement()
            val future = executor.schedule(Runnable {
                // The id is removed before running, so _cancelTimer on a timer that has already
                // fired returns false.
                pendingTimers.remove(timerId)
                runTimerSafely(timerId)
            }, delay, TimeUnit.MILLISECONDS)
            pendingTimers[timerId] = future
            timerId
        }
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
            // variable or MSDP maps (on dot-boundary semantics).
            val prefix = (args[0] as? String ?: return@register false).lowercase()
            vars.keys.any { key ->
                val lower = key.lowercase()
                lower == prefix || lower.startsWith("$prefix.")
            } || msdp.keys.any { key ->
                val lower = key.lowercase()
                lower == prefix || lower.startsWith("$prefix.")
            }
        }
        engine.register("mud._downloadFile") { args ->
            // Nothing is downloaded; only local file:// URLs report success.
            val url = args[0] as? String ?: ""
            // Returns only a Boolean, and no file is fetched or written.
            url.startsWith("file://")
        }
        engine.register("mud._dbPersist") { args ->
            // Writes the serialized db tree handed over by the Lua side.
            val target = dbPersistFile ?: return@register null
            val json = args[0] as? String ?: return@register null
            // Write errors propagate to the Lua caller. The file is fully overwritten each time.
            target.writeText(json)
            null
        }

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
            zsPersistFn?.invoke(json)
            null
        }

        // Load the ZS runtime, then restore its saved state.
        run {
            val zsRuntimeSrc = ZSRuntime.SOURCE
            val zsErr = engine.runString(zsRuntimeSrc, "=ZSRuntime")
            if (zsErr != null) return zsErr
        }
        // Restore failures are swallowed, and the ZS store then starts empty. A blank saved string
        // is skipped.
        runCatching {
            zsRestoreFn?.invoke()?.let {
                if (it.isNotBlank()) engine.callGlobal("_zsRestore", it)
            }
        }
        // Pre-load the persisted db tree (if any) so previously-saved
        // tables are populated before scripts use them.
        dbPersistFile?.takeIf { it.exists() && it.length() > 0 }?.let { f ->
            runCatching {
                val json = f.readText()
                engine.callGlobal("_dbRestore", json)
            }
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
}
