package com.bravitix.client

import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Owns TinTin-style triggers, aliases, and timers.
 *
 * SCHEDULING MODEL
 * ----------------
 *   • A trigger's or timer's commands are split into GROUPS
 *     (see CommandProcessor.groupIfChains). Each group is submitted as a
 *     SINGLE executor task, staggered by CMD_STAGGER_MS.
 *   • A #wait that forms its own group delays the following groups and
 *     is recorded in the WaitRegistry.
 *
 * ALIAS EXPANSION
 * ---------------
 * expandAlias(cmd) resolves aliases. It is also installed as
 * CommandProcessor.aliasExpander while a group runs, so commands inside
 * a group still expand correctly. Trigger and timer bodies are expanded
 * ahead with lua = false, since asking the Lua engine runs its alias at
 * once; such a command is left for its group to expand when it runs.
 */
class ScriptEngine(
    private val sendFn: (String) -> Unit,
    private val noteFn: (String) -> Unit = {},
    private val vars: MutableMap<String, String>,
    private val msdp: Map<String, String>,
    private val executor: ScheduledExecutorService,
    private val uiHandler: MainHandler,
    private val onTimerStateChanged: () -> Unit
) {

    // ── BACKGROUND WORK ACCOUNTING ────────────────────────────────────
    val waitRegistry: WaitRegistry = WaitRegistry()

    // ── DATA + STATE ──────────────────────────────────────────────────
    /**
     * Optional Lua engine reference. When set, expandAlias() consults it
     * FIRST, and runTriggers() passes it every non-blank line.
     */
    @Volatile
    var luaEngine: PluginEngine? = null

    @Volatile
    var data: ScriptData = ScriptData()

    @Volatile
    var plugins: List<TinTinPlugin> = emptyList()

    private val timerFutures = java.util.concurrent.ConcurrentHashMap<String, ScheduledFuture<*>>()

    // Not read or written by this class.
    @Volatile
    private var capturedEpoch = 0L

    companion object {
        // Mid-group step→step / group→group gaps. Small enough to feel
        // continuous, large enough to give the MUD a moment to ingest.
        private const val CMD_STAGGER_MS = 100L

        // Detect TinTin++ trigger pattern placeholders %1..%9, which stand
        // for the first to ninth capture group.
        private val PLACEHOLDER_RE = Regex("""%[1-9]""")

        /**
         * Translate TinTin++-style %N placeholders in a trigger pattern to
         * regex capture groups so they work in both regex and
         * substring modes.
         *
         * Modes:
         *  • Regex mode  (isUserRegex = true):  each %N → `(.+?)` lazy capture.
         *  • Substring mode (isUserRegex = false): the literal parts are
         *    regex-escaped and each %N → `(.+?)`; the caller then matches
         *    via Regex().find().
         *
         * Patterns without %N are returned unchanged.
         */
        private fun expandTinTinPlaceholders(pattern: String, isUserRegex: Boolean): String {
            // Patterns without placeholders come back unchanged, so a substring pattern is
            // returned unescaped; runTriggers only calls this when a placeholder exists.
            if (!PLACEHOLDER_RE.containsMatchIn(pattern)) return pattern

            // Regex mode — every %N becomes a lazy capture group.
            if (isUserRegex) {
                // The placeholder digit is not kept: %2 before %1 still becomes the first capture
                // group, so captures follow textual order, not the digit.
                return PLACEHOLDER_RE.replace(pattern) { "(.+?)" }
            }

            // Substring mode — escape the literal portions so chars like
            // `!`, `,`, `(`, `*` don't get treated as regex metacharacters,
            // then substitute %N with capture groups.
            val segments = pattern.split(PLACEHOLDER_RE)
            // Split on %N leaves one segment per literal run; joining with "(.+?)" puts a capture
            // exactly where each placeholder was. Example: "%1 tells you %2" gives ["", " tells
            // you ", ""] and so "(.+?)\ Q tells you \E(.+?)" style output, with empty segments
            // escaping to empty-quoted text.
            return segments.joinToString("(.+?)") { Regex.escape(it) }
        }
    }

    fun expandAlias(cmd: String, lua: Boolean = true): List<String>? {
        if (cmd.isBlank()) return null

        DiagnosticLogger.log(
            "ScriptEng",
            "expandAlias cmd='$cmd'  luaEngine=${luaEngine?.let { "set(${it::class.simpleName})" } ?: "NULL"}"
        )
        // Lua dispatch first. Returns true → engine consumed the command,
        // so an empty list is returned and nothing is left to send. With lua
        // false the Lua engine is not asked, as asking runs its alias there and then.
        if (lua && luaEngine?.tryAlias(cmd) == true) {
            // An empty list, unlike null, tells the caller the command was consumed and the raw
            // text must not be sent either.
            return emptyList()
        }

        val trimmedInput = cmd.trim()
        val lowerInput = trimmedInput.lowercase()
        // Script aliases come before plugin aliases and the first enabled match wins, so a script
        // alias shadows a plugin alias with the same word.
        val candidateAliases: Sequence<Alias> = data.aliases.asSequence() + plugins.asSequence().flatMap { p -> p.aliases.asSequence() }
        for (al in candidateAliases) {
            if (!al.enabled) continue
            val wordLower = al.alias.trim().lowercase()
            if (wordLower.isEmpty()) continue

            val match: Boolean
            val args: List<String>
            if (lowerInput == wordLower) {
                match = true; args = emptyList()
            } else if (lowerInput.startsWith("$wordLower ")) {
                match = true
                // Offset uses the trimmed alias length on the trimmed input; the lowercase
                // comparison above already proved the prefix has that length.
                val rest = trimmedInput.substring(wordLower.length + 1).trim()
                args = rest.split(Regex("\\s+")).filter { it.isNotEmpty() }
            } else {
                match = false; args = emptyList()
            }
            if (match) {
                val allArgs = args.joinToString(" ")
                if (ScriptDebug.enabled) {
                    ScriptDebug.emit(ScriptDebug.Category.ALIAS,
                        "alias '${al.alias}' fired" +
                        (if (args.isNotEmpty()) " args=[${args.joinToString(", ")}]" else "") +
                        " body=${al.commands.take(80)}")
                }
                return CommandProcessor.splitBraceBalanced(al.commands, ";\n").map { cmdStr ->
                    // Arguments are substituted $1, $2, … by whole number, so "$10" is the tenth
                    // argument, not "$1" followed by "0"; a number past the arguments stays as is.
                    val withArgs = Regex("\\$(\\d+)").replace(cmdStr) { m ->
                        m.groupValues[1].toIntOrNull()?.let { args.getOrNull(it - 1) } ?: m.value
                    }
                    // $* gets all arguments joined by single spaces, with the original whitespace
                    // collapsed.
                    withArgs.replace("$*", allArgs)
                }
            }
        }
        return null
    }

    // ── TRIGGERS ──────────────────────────────────────────────────────
    fun runTriggers(text: String) {
        val allTriggers = data.triggers + plugins.flatMap { it.triggers }
        // Lua mixed-mode: run Lua triggers even if no plain triggers exist.
        val lua = luaEngine
        // With no plain triggers but a Lua engine, lines are still split and passed to Lua.
        if (allTriggers.isEmpty() && lua == null) return
        // Normalize bare \r to \n before splitting — MUDs can send CR-only line
        // endings which would otherwise collapse all lines into one and fail to match.
        val matchLines = text.replace("\r\n", "\n").replace("\r", "\n").split("\n")
        for (line in matchLines) {
            val clean = AnsiStripper.stripAndScrub(line)
            // Blank lines reach neither Lua nor plain triggers.
            if (clean.isBlank()) continue
            // Lua triggers run alongside (mixed-mode) on the same
            // ANSI-stripped/scrubbed line.
            lua?.runTriggers(clean)
            for (t in allTriggers) {
                if (!t.enabled || t.pattern.isBlank()) continue
                val hasPlaceholder = PLACEHOLDER_RE.containsMatchIn(t.pattern)
                // A trigger may fire once per line but on several lines of the same text, each
                // firing scheduling its own groups.
                val (hit, captures) = when {
                    !t.isRegex && !hasPlaceholder -> {
                        // Fast-path: literal pattern, no %N placeholders.
                        clean.contains(t.pattern, ignoreCase = !t.caseSensitive) to emptyList<String>()
                    }
                    else -> {
                        // Either regex mode, or pattern contains %N — translate
                        // placeholders to capture groups and match via Regex.
                        val effectivePattern = if (hasPlaceholder)
                            expandTinTinPlaceholders(t.pattern, t.isRegex)
                        else t.pattern
                        try {
                            val flags = if (t.caseSensitive) emptySet()
                                        else setOf(RegexOption.IGNORE_CASE)
                            // The Regex is compiled again for every trigger on every line.
                            val rm = Regex(effectivePattern, flags).find(clean)
                            if (rm != null) true to rm.groupValues.drop(1)
                            else false to emptyList()
                        } catch (e: Exception) {
                            // A bad pattern only fails that trigger for that line; the remaining
                            // triggers still run.
                            ScriptDebug.error("trigger '${t.name.ifBlank { t.pattern }}' regex compile failed: ${e.message}")
                            false to emptyList()
                        }
                    }
                }
                if (ScriptDebug.enabled && ScriptDebug.verboseTriggerTests) {
                    ScriptDebug.emit(ScriptDebug.Category.TRIGGER_TEST,
                        "test '${t.name.ifBlank { t.pattern }}' vs '${clean.take(60)}' → ${if (hit) "MATCH" else "miss"}")
                }
                if (hit) {
                    if (ScriptDebug.enabled) {
                        val capInfo = if (captures.isEmpty()) "" else
                            " captures=[${captures.joinToString(", ") { "'$it'" }}]"
                        ScriptDebug.emit(ScriptDebug.Category.TRIGGER_FIRE,
                            "trigger '${t.name.ifBlank { t.pattern }}' fired on '${clean.take(80)}'$capInfo")
                    }
                    // Aliases are expanded once when the trigger fires, before grouping; a command
                    // that is no alias, or one for the Lua engine, is kept as is and expanded when
                    // its group runs.
                    val cmds = CommandProcessor.splitBraceBalanced(t.commands, ";\n")
                        .flatMap { c -> expandAlias(c, lua = false) ?: listOf(c) }
                    val groups = CommandProcessor.groupIfChains(cmds)
                    // Label under which this trigger's waits are registered.
                    val triggerLabel = "trigger:${t.name.ifBlank { t.pattern }.take(40)}"
                    // Stagger each group AND honor any #wait that forms its
                    // own group, so a trigger body's #wait actually pauses.
                    var cumulOff = 0L
                    for (group in groups) {
                        // Only a wait standing alone as a group pauses the sequence; inside a
                        // multi-command group it is left to processGroup.
                        val w = if (group.size == 1) CommandProcessor.parseWaitMs(group[0]) else null
                        // The wait sends nothing; it only pushes later groups back by its length
                        // and is recorded at its start offset.
                        if (w != null) { waitRegistry.register(triggerLabel, cumulOff, w); cumulOff += w; continue }
                        try {
                            executor.schedule({
                                // These thread-locals must be set on the executor thread that runs
                                // the group, not the caller, and are cleared in finally so a
                                // pooled thread never carries another body's hooks.
                                CommandProcessor.aliasExpander.set { c -> expandAlias(c) }
                                CommandProcessor.bodyScheduler.set { delayMs, action ->
                                    try { executor.schedule({ action() }, delayMs, TimeUnit.MILLISECONDS) }
                                    catch (_: RejectedExecutionException) {}
                                }
                                CommandProcessor.waitRegistryHook.set { durMs ->
                                    waitRegistry.register(triggerLabel, 0L, durMs)
                                }
                                try {
                                    CommandProcessor.processGroup(
                                        group, captures, vars, msdp, sendFn, noteFn,
                                        ::controlTimerByName
                                    )
                                } finally {
                                    CommandProcessor.aliasExpander.remove()
                                    CommandProcessor.bodyScheduler.remove()
                                    CommandProcessor.waitRegistryHook.remove()
                                }
                            }, cumulOff, TimeUnit.MILLISECONDS)
                        } catch (_: RejectedExecutionException) {}
                        // Example: groups A, #wait 0.5, B run at 0 ms and 600 ms.
                        cumulOff += CMD_STAGGER_MS
                    }
                }
            }
        }
    }

    // ── TIMERS ─────────────────────────────────────────────────────────
    fun isTimerRunning(id: String): Boolean = timerFutures.containsKey(id)

    fun startTimer(t: Timer) {
        // A repeat with no positive interval cannot be scheduled, so it is neither started nor
        // allowed to stop or enable the timer.
        if (t.type == "repeat" && t.intervalSec < 1) return
        // Restarting replaces any prior schedule, so one id never has two live futures.
        stopTimer(t.id)
        if (!t.enabled) {
            // An explicitly started timer becomes enabled.
            t.enabled = true
            uiHandler.post(onTimerStateChanged)
        }
        // A command for the Lua engine is kept as is and expanded at each firing.
        val cmds = CommandProcessor.splitBraceBalanced(t.commands, ";\n")
            .flatMap { c -> expandAlias(c, lua = false) ?: listOf(c) }
        val groups = CommandProcessor.groupIfChains(cmds)
        // intervalSec of zero schedules at once for one-shot timers; scheduleAtFixedRate rejects a
        // zero period.
        val intervalMs = t.intervalSec * 1000L
        // Label under which this timer's waits are registered.
        val timerLabel = "timer:${t.name.take(40)}"
        // Groups are computed once at start; edits to the timer's commands take effect only on the
        // next startTimer.
        val taskBody = Runnable {
            try {
                if (ScriptDebug.enabled) {
                    ScriptDebug.emit(ScriptDebug.Category.TIMER,
                        "timer '${t.name}' fired (interval=${t.intervalSec}s body=${t.commands.take(60)})")
                }
                // Stagger each group AND honor any #wait that forms its own group.
                var cumulOff = 0L
                for (group in groups) {
                    val w = if (group.size == 1) CommandProcessor.parseWaitMs(group[0]) else null
                    if (w != null) { waitRegistry.register(timerLabel, cumulOff, w); cumulOff += w; continue }
                    executor.schedule({
                        CommandProcessor.aliasExpander.set { c -> expandAlias(c) }
                        CommandProcessor.bodyScheduler.set { delayMs, action ->
                            try { executor.schedule({ action() }, delayMs, TimeUnit.MILLISECONDS) }
                            catch (_: RejectedExecutionException) {}
                        }
                        CommandProcessor.waitRegistryHook.set { durMs ->
                            waitRegistry.register(timerLabel, 0L, durMs)
                        }
                        try {
                            CommandProcessor.processGroup(
                                group, emptyList(), vars, msdp, sendFn, noteFn,
                                ::controlTimerByName
                            )
                        } finally {
                            CommandProcessor.aliasExpander.remove()
                            CommandProcessor.bodyScheduler.remove()
                            CommandProcessor.waitRegistryHook.remove()
                        }
                    }, cumulOff, TimeUnit.MILLISECONDS)
                    cumulOff += CMD_STAGGER_MS
                }
            } catch (_: RejectedExecutionException) {
                // Executor was shut down mid-fire. Non-issue.
            }
        }

        // Any type other than "repeat" runs once.
        val fired = java.util.concurrent.atomic.AtomicBoolean()
        val future: ScheduledFuture<*> = if (t.type == "repeat") {
            executor.scheduleAtFixedRate(taskBody, intervalMs, intervalMs, TimeUnit.MILLISECONDS)
        } else {
            executor.schedule({
                taskBody.run()
                // A one-shot removes its own entry after firing so isTimerRunning turns false.
                fired.set(true)
                timerFutures.remove(t.id)
                uiHandler.post { onTimerStateChanged() }
            }, intervalMs, TimeUnit.MILLISECONDS)
        }
        timerFutures[t.id] = future
        // A one-shot that fired before the put found no entry to remove, so it is removed here.
        if (fired.get()) timerFutures.remove(t.id, future)

        uiHandler.post { onTimerStateChanged() }
    }

    fun stopTimer(id: String) {
        // cancel(false) lets a firing already in progress finish; groups it already scheduled are
        // not cancelled.
        timerFutures.remove(id)?.cancel(false)
        uiHandler.post { onTimerStateChanged() }
    }

    /**
     * Starts, stops or toggles a timer looked up by name (case-insensitive)
     * in the active script data and then in every plugin.
     *
     * Returns true if a matching timer was found and the action was known,
     * false otherwise.
     */
    fun controlTimerByName(action: String, name: String): Boolean {
        val target = name.trim()
        if (target.isEmpty()) return false
        // Script timers are searched before plugin timers; the first name match wins.
        val match = data.timers.firstOrNull { it.name.equals(target, ignoreCase = true) }
            ?: plugins.asSequence().flatMap { it.timers.asSequence() }.firstOrNull { it.name.equals(target, ignoreCase = true) }
            ?: return false
        when (action.lowercase()) {
            "start" -> startTimer(match)
            "stop" -> stopTimer(match.id)
            "toggle" -> {
                if (isTimerRunning(match.id)) stopTimer(match.id)
                else startTimer(match)
            }
            else -> return false
        }
        return true
    }

    /** Cancels every scheduled timer task. */
    fun stopAllTimers() {
        // Only the timer futures are cancelled; groups already queued from a firing still run.
        timerFutures.values.forEach { it.cancel(false) }
        timerFutures.clear()
        uiHandler.post { onTimerStateChanged() }
    }

    /**
     * Returns the live list of timers that currently have a scheduled
     * ScheduledFuture, including timers from BOTH the active script data and
     * all plugins.
     */
    val activeTimers: List<Timer> get() {
        val running = timerFutures.keys
        if (running.isEmpty()) return emptyList()
        val out = mutableListOf<Timer>()
        // Order follows the script list, then plugins, not start order.
        for (t in data.timers) if (t.id in running) out.add(t)
        for (p in plugins) for (t in p.timers) if (t.id in running) out.add(t)
        return out
    }

    /**
     * Starts (or restarts) all enabled timers from the TinTin++ plugins.
     * No-ops when there are no plugins.
     */
    fun startPluginTimers() {
        for (plugin in plugins) {
            for (t in plugin.timers) {
                if (t.enabled) startTimer(t)
            }
        }
    }

    /** Does nothing; nothing in this class depends on an epoch. */
    fun incrementEpoch() {
    }
}
