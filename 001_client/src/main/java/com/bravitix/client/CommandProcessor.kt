package com.bravitix.client

/**
 * Processes typed commands and alias expansions, handling:
 * - #n command repetition (e.g., #10 get all)
 * - #var @varname value - variable assignment
 * - #math @varname expression - arithmetic evaluation and assignment
 * - #if {condition} {command} - conditional command execution
 * - #wait seconds - pause before running subsequent lines in a group
 * - Variable substitution (@varname for user variables, %1 %2 for trigger captures)
 */
object CommandProcessor {
    /**
     * Alias expander hook. When set by ScriptEngine, any command line whose
     * first word matches an alias will be expanded into its underlying
     * commands before being sent. This is how alias-to-alias chains work:
     *   alias `s4` = `s -> s -> s -> s`
     *   alias `s`  = `north`
     * Typing `s4` expands to `s`, `s`, `s`, `s`.
     *
     * Returns null if no alias matched (caller sends the line normally).
     *
     * Thread-local so a worker thread running an async #wait body can
     * install the expander on its own scope before dispatching through
     * [process]. Without this, aliases inside `#if {...} { ...; #wait 1;
     * g4; ... }` would fail: the lambda body was captured at #if time
     * but the alias expansion happens later, on the scheduled thread,
     * where the field would be unset.
     */
    val aliasExpander = ThreadLocal<((String) -> List<String>?)?>()

    /** Max recursion depth for alias-to-alias expansion. Prevents infinite loops
     *  like `alias a=b` `alias b=a`. 16 is deep enough for real-world chains. */
    private const val MAX_ALIAS_RECURSION = 16

    /** Per-thread depth counter for the alias expander. */
    val aliasRecursionDepth = ThreadLocal<Int>()

    /**
     * Scheduler for body lines that follow a `#wait N` directive.
     * When set, `runBodyParts` runs the lines before the wait inline and
     * hands the rest to this callback with the delay in milliseconds.
     * When null, `#wait` lines inside a body are skipped.
     */
    val bodyScheduler = ThreadLocal<((Long, () -> Unit) -> Unit)?>()

    /**
     * Optional hook called with the delay of each `#wait` a body is
     * about to schedule. Installed per-thread, and re-installed on the
     * scheduled continuation.
     */
    val waitRegistryHook = ThreadLocal<((Long) -> Unit)?>()

    /**
     * Safety cap on how many times substitution re-scans a string for nested
     * `@var`/`@msdp.var` references. Each pass resolves one level of
     * indirection, and the scan stops early once a pass changes nothing,
     * so self-referencing values can't loop forever.
     */
    private const val MAX_SUBSTITUTE_PASSES = 10

    /** `#wait` regex — accepts integer seconds or fractional ("#wait 0.5"). */
    private val WAIT_REGEX = Regex("^#wait\\s+(\\d+(?:\\.\\d+)?)$", RegexOption.IGNORE_CASE)

    /**
     * Parse a `#wait <seconds>` directive into milliseconds, or return null
     * if the input isn't a wait line.
     */
    fun parseWaitMs(line: String): Long? {
        val m = WAIT_REGEX.find(line.trim()) ?: return null
        val secs = m.groupValues[1].toDoubleOrNull() ?: return null
        // Fractional seconds are truncated to whole ms, for example 0.0005s → 0. Negative input
        // cannot match the regex, so the coerce is only a floor.
        return (secs * 1000.0).toLong().coerceAtLeast(0L)
    }

    /**
     * Process a single script line.
     * @param cmd The command to process (may contain substitutions)
     * @param captures Regex capture groups for %1, %2, etc. substitution
     * @param vars User variables map (modified by #var and #math)
     * @param msdp MSDP values for @msdp.NAME substitution
     * @param sendFn Function to actually send commands to the game
     * @param noteFn Function to display notes/errors to the user
     * @param timerFn Callback for `#timer <action> <name>` commands.
     *   Returns true when the name resolved. The default keeps call sites
     *   that never use `#timer` working without supplying one.
     */
    fun process(
        cmd: String,
        captures: List<String>,
        vars: MutableMap<String, String>,
        msdp: Map<String, String>,
        sendFn: (String) -> Unit,
        noteFn: (String) -> Unit,
        timerFn: (action: String, name: String) -> Boolean = { _, _ -> false }
    ) {
        // Whitespace-only input returns early, so no CRLF line is sent for it.
        val trimmed = cmd.trim()
        if (trimmed.isEmpty()) return

        // Check for repeat prefix: #N command.
        val (repeatCount, actualCmd) = parseRepeatCount(trimmed)

        val lower = actualCmd.lowercase()
        Log.get().log("CmdProc", "process: trimmed=\"$trimmed\" actualCmd=\"$actualCmd\" lower=\"$lower\" repeat=$repeatCount")

        // The repeat re-runs the whole dispatch, including #var, #math and alias expansion. For
        // example, `#3 #math @x @x + 1` adds 3.
        for (i in 0 until repeatCount) {
            when {
                // `#var` on its own is matched exactly so it can list every variable. `#varfoo`
                // does not reach handleVar.
                lower == "#var" || lower.startsWith("#var ") -> {
                    handleVar(actualCmd, captures, vars, msdp, noteFn)
                }
                lower.startsWith("#math ") -> {
                    handleMath(actualCmd, captures, vars, msdp)
                }
                lower.startsWith("#if ") || lower.startsWith("#if{") -> {
                    handleIf(actualCmd, captures, vars, msdp, sendFn, noteFn, timerFn)
                }
                lower.startsWith("#while ") || lower.startsWith("#while{") -> {
                    handleWhile(actualCmd, captures, vars, msdp, sendFn, noteFn, timerFn)
                }
                lower.startsWith("#switch ") || lower.startsWith("#switch{") -> {
                    handleSwitch(actualCmd, captures, vars, msdp, sendFn, noteFn, timerFn)
                }
                lower.startsWith("#foreach ") || lower.startsWith("#foreach{") -> {
                    handleForeach(actualCmd, captures, vars, msdp, sendFn, noteFn, timerFn)
                }
                lower.startsWith("#format ") || lower.startsWith("#format{") -> {
                    handleFormat(actualCmd, captures, vars, msdp, noteFn)
                }
                /** `#break` — loop-exit signal. Reported as a note when it
                 *  escapes every loop instead of silently no-oping. */
                lower == "#break" -> throw BreakSignal()
                /** `#continue` — skip to next loop iteration. */
                lower == "#continue" -> throw ContinueSignal()
                /** `#halt` — stop running the remaining commands. */
                lower == "#halt" -> throw HaltSignal()
                /**
                 * `#note ...` — route display text through the caller-supplied
                 *   [noteFn] callback.
                 */
                lower.startsWith("#note ") -> {
                    handleNote(actualCmd, captures, vars, msdp, noteFn)
                }
                /**
                 * `#timer start|stop|toggle <name>` — script-side timer control
                 *   dispatched through [timerFn]. Errors (missing name) route
                 *   through [noteFn].
                 */
                lower.startsWith("#timer ") -> {
                    handleTimer(actualCmd, captures, vars, msdp, timerFn, noteFn)
                }
                /** Stray `#elseif` / `#else` / `#case` / `#default` at the body
                 *  level — outside the chain or switch they belong to. Ignore
                 *  safely instead of shipping the literal to the MUD. */
                lower.startsWith("#elseif ") || lower == "#else" || lower.startsWith("#else ") || lower.startsWith("#else{")
                    || lower.startsWith("#case ") || lower.startsWith("#case{") || lower.startsWith("#default ") || lower.startsWith("#default{") || lower == "#default" -> {
                    /** Silently ignore. */
                }
                else -> {
                    /**
                     * Alias expansion happens BEFORE the command hits the wire.
                     *   - Try alias expansion via the hook (set by ScriptEngine).
                     *   - If an alias matched, recursively process each expanded
                     *     line through this same [process] method so variable
                     *     substitution and #n repeats work on the aliased stream.
                     *   - Depth cap prevents infinite alias loops.
                     */
                    val expander = aliasExpander.get()
                    // The depth is per thread and counts nested alias expansions, not repeats. For
                    // example, `s4` at depth 0 expands its `s` lines at depth 1. Once depth
                    // reaches 16, a line is sent literally instead of being expanded.
                    val depth = aliasRecursionDepth.get() ?: 0
                    val expanded = if (expander != null && depth < MAX_ALIAS_RECURSION) {
                        expander(actualCmd)
                    } else null
                    // An empty expansion list means Lua took the command, so nothing is sent.
                    if (expanded != null) {
                        aliasRecursionDepth.set(depth + 1)
                        try {
                            // Expanded lines run as a body, so a `#wait`, `#5 ...` or `#if`
                            // inside an alias body is honored. The original captures are
                            // passed down unchanged.
                            when (runBodyParts(expanded, 0, captures, vars, msdp, sendFn, noteFn, timerFn)) {
                                BodyOutcome.BREAK -> throw BreakSignal()
                                BodyOutcome.CONTINUE -> throw ContinueSignal()
                                else -> {}
                            }
                        } finally {
                            // Restoring the previous depth, or removing the entry when it was 0,
                            // keeps sibling expansions from inheriting a raised count. It also
                            // keeps a pooled thread from starting at a stale depth.
                            if (depth == 0) aliasRecursionDepth.remove() else aliasRecursionDepth.set(depth)
                        }
                    } else {
                        // The line ending is appended here, so sendFn always receives exactly one
                        // CRLF-terminated line per call.
                        sendFn(substitute(actualCmd, captures, vars, msdp) + "\r\n")
                    }
                }
            }
        }
    }

    /**
     * Run one parsed group of script lines. For multi-line groups (i.e.
     * `#if` chains produced by [groupIfChains]) at most one branch is
     * eligible: we walk the clauses in order, substitute + evaluate each
     * condition, and dispatch the matching branch (first truthy wins).
     * An `#else` clause reached before any truthy condition fires via
     * the `parseElseClause` path.
     *
     * Single-line groups delegate 1:1 to [process]. Flow-control signals
     * are caught here: `#halt` ends the group silently, a stray `#break`
     * or `#continue` is reported through [noteFn].
     */
    fun processGroup(
        group: List<String>,
        captures: List<String>,
        vars: MutableMap<String, String>,
        msdp: Map<String, String>,
        sendFn: (String) -> Unit,
        noteFn: (String) -> Unit,
        timerFn: (action: String, name: String) -> Boolean = { _, _ -> false }
    ) {
        if (group.isEmpty()) return
        // A single-line group goes through process(), so its inline `#if` is parsed by handleIf
        // and not by the clause walk below.
        if (group.size == 1) {
            try { process(group[0], captures, vars, msdp, sendFn, noteFn, timerFn) }
            catch (@Suppress("UNUSED_VARIABLE") b: BreakSignal) {
                noteFn("[script] #break outside any #while / #switch")
            }
            catch (@Suppress("UNUSED_VARIABLE") c: ContinueSignal) {
                noteFn("[script] #continue outside any #while")
            }
            catch (@Suppress("UNUSED_VARIABLE") h: HaltSignal) { /* ignore */ }
            return
        }
        try {
            for (clause in group) {
                val cl = clause.trim()
                val clLower = cl.lowercase()
                val isElse = clLower == "#else" || clLower.startsWith("#else ") || clLower.startsWith("#else{")
                if (isElse) {
                    // A malformed #else body yields an empty string and runs nothing, but it still
                    // ends the group.
                    val body = parseElseClause(cl).orEmpty()
                    runIfBody(body, captures, vars, msdp, sendFn, noteFn, timerFn)
                    return
                }
                // A clause that cannot be parsed is skipped, and the walk moves on to the next
                // clause.
                val (condRaw, bodyRaw) = parseCondClause(cl) ?: continue
                val cond = substitute(condRaw, captures, vars, msdp)
                if (evaluateCondition(cond, vars)) {
                    runIfBody(bodyRaw, captures, vars, msdp, sendFn, noteFn, timerFn)
                    return
                }
            }
        } catch (@Suppress("UNUSED_VARIABLE") h: HaltSignal) {
            // #halt inside an #if body — abort the remaining branches silently.
        } catch (@Suppress("UNUSED_VARIABLE") b: BreakSignal) {
            noteFn("[script] #break outside any #while / #switch")
        } catch (@Suppress("UNUSED_VARIABLE") c: ContinueSignal) {
            noteFn("[script] #continue outside any #while")
        }
    }

    /**
     * Split [lines] into groups so a multi-clause `#if` chain can be decided
     * as one unit. A chain starts when a line begins with `#if` (case-insensitive);
     * following lines that start with `#elseif` are added to it, and an `#else`
     * line closes it. Lines are joined until their braces balance. Every other
     * line becomes its own single-line group.
     */
    fun groupIfChains(lines: List<String>): List<List<String>> {
        val out = ArrayList<List<String>>()
        var i = 0

        // Append following lines to [start] until its braces balance.
        fun gobbleUntilBalanced(start: String): String {
            val sb = StringBuilder(start)
            while (i < lines.size) {
                // The balance check comes before appending, so a line that is already balanced
                // gathers nothing. A chain left unclosed swallows every remaining line.
                if (isBraceBalanced(sb.toString())) break
                sb.append('\n').append(lines[i])
                i++
            }
            return sb.toString()
        }

        while (i < lines.size) {
            val l = lines[i]
            val low = l.trim().lowercase()
            // `#if` must be followed by a space or `{`. Words like `#iffy` stay single-line
            // groups.
            val isIf = low.startsWith("#if ") || low.startsWith("#if{")
            if (!isIf) {
                out.add(listOf(l)); i++; continue
            }
            i++
            val first = gobbleUntilBalanced(l)
            val chain = mutableListOf(first)
            while (i < lines.size) {
                val nl = lines[i].trim().lowercase()
                val isElseIf = nl.startsWith("#elseif ") || nl.startsWith("#elseif{")
                val isElse = nl == "#else" || nl.startsWith("#else ") || nl.startsWith("#else{")
                if (isElseIf) {
                    val start = lines[i]; i++
                    chain.add(gobbleUntilBalanced(start))
                } else if (isElse) {
                    val start = lines[i]; i++
                    chain.add(gobbleUntilBalanced(start))
                    // #else closes the chain, so a later #elseif starts nothing and becomes its
                    // own stray group.
                    break
                } else break
            }
            out.add(chain)
        }
        return out
    }

    /**
     * Signal thrown by `#break`. Caught by the body runner so enclosing
     * `#while` / `#foreach` loops stop and `#switch` ends. A BreakSignal
     * escaping to [processGroup] is reported as a note instead of aborting
     * the caller.
     */
    @Suppress("SerialVersionUIDInSerializableClass")
    private class BreakSignal : RuntimeException() {
        /**
         * Skipping stack capture makes the throw cheap. These signals are used only for control
         * flow.
         */
        override fun fillInStackTrace(): Throwable = this
    }

    /** Signal thrown by `#continue`. Caught by enclosing `#while` / `#foreach`
     *  loops to advance to the next iteration. */
    @Suppress("SerialVersionUIDInSerializableClass")
    private class ContinueSignal : RuntimeException() {
        override fun fillInStackTrace(): Throwable = this
    }

    /** Signal thrown by `#halt`. Skips the remaining commands; caught by
     *  [processGroup]. */
    private class HaltSignal : RuntimeException() {
        override fun fillInStackTrace(): Throwable = this
    }

    /** Outcome of a line-group walk — lets loop contexts decide whether to
     *  continue to the next iteration or exit the loop. [ASYNC] means the
     *  body scheduled a `#wait` deferral; the scheduled continuation reports
     *  the final outcome through its `afterAsync` callback. */
    @Suppress("SerialVersionUIDInSerializableClass")
    enum class BodyOutcome { COMPLETED, BREAK, CONTINUE, ASYNC }

    /** Check if a `{...}` group is balanced. Returns false if unbalanced (unclosed braces). */
    private fun isBraceBalanced(s: String): Boolean {
        var depth = 0
        for (c in s) { when (c) { '{' -> depth++; '}' -> depth-- } }
        // Extra closing braces count as balanced because only a positive depth means "open".
        return depth <= 0
    }

    /** Parse a single `{condition} {body}` clause. Returns (cond, body) or null if malformed. */
    private fun parseCondClause(line: String): Pair<String, String>? {
        // The blocks are read brace-balanced, so a nested `#if` or `{...}` in the body stays whole.
        val t = line.trim()
        val m = Regex("""(?i)^#(?:if|elseif)\b""").find(t) ?: return null
        val args = extractBracedArgs(t, m.range.last + 1, 2) ?: return null
        return Pair(args[0].trim(), args[1].trim())
    }

    /** Split a string by separator chars but ignore content inside `{...}`. Handles nested braces. */
    fun splitBraceBalanced(text: String, separators: String): List<String> {
        val out = mutableListOf<String>()
        var depth = 0
        var cur = StringBuilder()
        for (c in text) {
            when {
                c == '{' -> { depth++; cur.append(c) }
                // Depth is floored at 0, so a stray `}` cannot make later separators count as
                // nested.
                c == '}' -> { depth = (depth - 1).coerceAtLeast(0); cur.append(c) }
                depth == 0 && separators.contains(c) -> {
                    val s = cur.toString().trim()
                    // Empty pieces are dropped, so `a;;b` and trailing separators produce only two
                    // parts.
                    if (s.isNotEmpty()) out.add(s)
                    cur = StringBuilder()
                }
                else -> cur.append(c)
            }
        }
        val tail = cur.toString().trim()
        if (tail.isNotEmpty()) out.add(tail)
        return out
    }

    /**
     * Parse exactly [count] `{...}` blocks from [s] starting at [startIdx]
     * (after the caller's keyword). Whitespace BETWEEN blocks is allowed;
     * anything else is a parse error. Brace-balanced inside each block,
     * so nested `#if` and nested braces inside THEN/ELSE bodies survive.
     *
     * Returns the captured contents (not including the outer braces)
     * or null on malformed input.
     */
    private fun extractBracedArgs(s: String, startIdx: Int, count: Int): List<String>? {
        val out = mutableListOf<String>()
        var i = startIdx
        while (out.size < count && i < s.length) {
            while (i < s.length && s[i].isWhitespace()) i++
            if (i >= s.length || s[i] != '{') return null
            i++
            var depth = 1
            val start = i
            while (i < s.length && depth > 0) {
                when (s[i]) { '{' -> depth++; '}' -> depth-- }
                if (depth == 0) break
                i++
            }
            if (depth != 0) return null
            out.add(s.substring(start, i))
            i++
        }
        // Input that runs out before `count` blocks are read gives null. This lets handleIf try 3
        // args first and then fall back to 2.
        if (out.size != count) return null
        return out
    }

    /** Extract the body from an `#else` clause. Supports `#else { body }` and `#else body`. */
    private fun parseElseClause(line: String): String? {
        val t = line.trim()
        // The braced form is read brace-balanced, so a nested brace inside the #else body stays
        // whole.
        Regex("""(?i)^#else\s*(?=\{)""").find(t)?.let { m ->
            extractBracedArgs(t, m.range.last + 1, 1)?.let { return it[0].trim() }
        }
        // The unbraced fallback takes the rest of the line, including any separators, as the body.
        Regex("""(?i)^#else\s+(.+)$""").find(t)?.let {
            return it.groupValues[1].trim()
        }
        return null
    }

    /**
     * Split a branch body by newlines AND top-level semicolons (with `{}`
     * awareness) and run the resulting command lines via [runBodyParts].
     * Blank bodies do nothing. Returns the body's outcome, so an enclosing
     * loop sees a `#break` / `#continue`; on ASYNC, [afterAsync] gets the
     * outcome once the deferred tail has run.
     */
    private fun runIfBody(
        body: String,
        captures: List<String>,
        vars: MutableMap<String, String>,
        msdp: Map<String, String>,
        sendFn: (String) -> Unit,
        noteFn: (String) -> Unit,
        timerFn: (action: String, name: String) -> Boolean,
        afterAsync: (BodyOutcome) -> Unit = {}
    ): BodyOutcome {
        // The blank check comes first, so an empty then/else body never calls runBodyParts and
        // never returns a signal.
        if (body.isBlank()) return BodyOutcome.COMPLETED
        val parts = splitBraceBalanced(body, ";\n")
        return runBodyParts(parts, 0, captures, vars, msdp, sendFn, noteFn, timerFn, afterAsync)
    }

    /**
     * Execute body parts sequentially from [startIdx]. Walks the list once:
     *   - At a line matching `#wait N`, if a [bodyScheduler] is installed,
     *     defer the REMAINING PARTS and return ASYNC; without a scheduler
     *     the wait line is skipped.
     *   - At an `#if` followed by `#elseif`/`#else` parts, evaluate the
     *     whole multi-part chain as one unit so only one arm runs.
     *   - When the deferred continuation eventually completes, [afterAsync]
     *     runs with the final outcome so the caller (e.g. a `#while` loop)
     *     can resume the enclosing control flow without losing state.
     */
    private fun runBodyParts(
        parts: List<String>,
        startIdx: Int,
        captures: List<String>,
        vars: MutableMap<String, String>,
        msdp: Map<String, String>,
        sendFn: (String) -> Unit,
        noteFn: (String) -> Unit,
        timerFn: (action: String, name: String) -> Boolean,
        afterAsync: (BodyOutcome) -> Unit = {}
    ): BodyOutcome {
        val expander = aliasExpander.get()
        val scheduler = bodyScheduler.get()
        var i = startIdx
        // A branch whose `#wait` deferred its tail resumes the parts from [next] once that tail
        // ends. A break or continue from the tail skips them and goes to [afterAsync] as it is.
        fun resumeAt(next: Int): (BodyOutcome) -> Unit = { o ->
            val r = if (o == BodyOutcome.COMPLETED) {
                runBodyParts(parts, next, captures, vars, msdp, sendFn, noteFn, timerFn, afterAsync)
            } else o
            if (r != BodyOutcome.ASYNC) afterAsync(r)
        }
        while (i < parts.size) {
            val c = parts[i]
            val waitMs = parseWaitMs(c)
            if (waitMs != null) {
                if (scheduler != null) {
                    // Only the parts after the wait are deferred. The parts before it have already
                    // run inline on this thread.
                    val rest = parts.drop(i + 1)
                    if (ScriptDebug.enabled) {
                        ScriptDebug.emit(
                            ScriptDebug.Category.IF_EVAL,
                            "#wait ${waitMs / 1000.0}s inside body — scheduling ${rest.size} more line(s)"
                        )
                    }
                    // Capture the current thread-local scope so the scheduled
                    // run keeps resolving the plugin's aliases + any in-body
                    // install hooks. ThreadLocals are per-Thread; without
                    // re-setting them on the worker thread, inner alias
                    // calls would silently no-op.
                    // Report the wait to the host hook, if one is installed.
                    val hook = waitRegistryHook.get()
                    hook?.invoke(waitMs)
                    // The closure captures the same vars map and callbacks. Any mutation made
                    // after this return but before the delay fires is visible to the deferred
                    // parts.
                    scheduler(waitMs) {
                        bodyScheduler.set(scheduler)
                        // A null expander is simply left unset, and the finally block below
                        // removes all three thread-locals unconditionally. Anything the worker
                        // thread had installed in them before is lost.
                        if (expander != null) aliasExpander.set(expander)
                        if (hook != null) waitRegistryHook.set(hook)
                        try {
                            // afterAsync is threaded into the nested call. If the tail hits
                            // another #wait, only the innermost completion reports the outcome,
                            // and exactly once.
                            val tailOutcome = runBodyParts(
                                rest, 0, captures, vars, msdp, sendFn, noteFn, timerFn, afterAsync
                            )
                            // When the tail goes ASYNC again, its own continuation will call
                            // afterAsync. Calling it here as well would resume the enclosing loop
                            // twice.
                            if (tailOutcome != BodyOutcome.ASYNC) afterAsync(tailOutcome)
                        } finally {
                            bodyScheduler.remove()
                            aliasExpander.remove()
                            waitRegistryHook.remove()
                        }
                    }
                    // Control returns before the remaining parts run. Callers must treat ASYNC as
                    // "not finished" and rely on afterAsync.
                    return BodyOutcome.ASYNC
                }
                // With no scheduler installed, the wait is dropped and the rest of the body runs
                // immediately without any delay.
                i++
                continue
            }
            // Segment-aware branch: if this part opens an `#if` chain,
            // walk it as a unit. Matching `#elseif`/`#else` peers are
            // parts too (splitBraceBalanced put each `#if {...} {...}`
            // in its own part). Evaluate in order; first truthy cond
            // runs its body inline and we skip ALL remaining peers so a
            // `#break` at the end doesn't fire twice.
            val cLow = c.trim().lowercase()
            val chainStart = cLow.startsWith("#if ") || cLow.startsWith("#if{")
            if (chainStart) {
                // This scan collects the contiguous #elseif peers and at most one #else. The first
                // part that is neither ends the chain. An #else always ends it, even if another
                // #elseif follows.
                var j = i + 1
                while (j < parts.size) {
                    val nl = parts[j].trim().lowercase()
                    val isElseIf = nl.startsWith("#elseif ") || nl.startsWith("#elseif{")
                    val isElse = nl == "#else" || nl.startsWith("#else ") || nl.startsWith("#else{")
                    if (isElseIf) { j++; continue }
                    if (isElse) { j++; break }
                    break
                }
                // Only a chain with at least one peer is decided here. A lone `#if` part goes to
                // handleIf below, which parses its inline 2- or 3-arg form.
                if (j > i + 1) {
                    var fired = false
                    var outcome = BodyOutcome.COMPLETED
                    var k = i
                    while (k < j) {
                        val clause = parts[k].trim()
                        val clauseLow = clause.lowercase()
                        // The #else is reached only if every earlier clause in the chain was
                        // falsy, because a truthy clause breaks out first.
                        if (clauseLow == "#else" || clauseLow.startsWith("#else ") || clauseLow.startsWith("#else{")) {
                            val branchBody = parseElseClause(clause).orEmpty()
                            if (ScriptDebug.enabled) {
                                ScriptDebug.emit(
                                    ScriptDebug.Category.IF_EVAL,
                                    "#if chain → ELSE branch (no prior cond matched)"
                                )
                            }
                            outcome = runIfBody(branchBody, captures, vars, msdp, sendFn, noteFn, timerFn, resumeAt(j))
                            fired = true
                            break
                        }
                        // A clause that fails parseCondClause is skipped silently. The chain goes
                        // on to the next peer instead of aborting.
                        val pair = parseCondClause(clause)
                        if (pair != null) {
                            val (condRaw, branchBody) = pair
                            val cond = substitute(condRaw, captures, vars, msdp)
                            val truthy = evaluateCondition(cond, vars)
                            if (ScriptDebug.enabled) {
                                val label = if (k == i) "#if" else "#elseif[${k - i}]"
                                ScriptDebug.emit(
                                    ScriptDebug.Category.IF_EVAL,
                                    "$label {$cond} = $truthy ${if (truthy) "→ BRANCH FIRED" else "→ skip"}"
                                )
                            }
                            if (truthy) {
                                outcome = runIfBody(
                                    branchBody, captures, vars, msdp, sendFn, noteFn, timerFn, resumeAt(j)
                                )
                                fired = true
                                break
                            }
                        }
                        k++
                    }
                    if (!fired && ScriptDebug.enabled) {
                        ScriptDebug.emit(
                            ScriptDebug.Category.IF_EVAL,
                            "#if chain → no branch matched, no #else, skipping"
                        )
                    }
                    // The branch's break, continue or deferred tail is this body's outcome.
                    if (outcome != BodyOutcome.COMPLETED) return outcome
                    // Jump past every consumed part — the chain is a single logical unit.
                    i = j
                    continue
                }
                // Lone `#if` with no peers — its branch's outcome is this body's, and a deferred
                // tail resumes the parts after it.
                val outcome = handleIf(c, captures, vars, msdp, sendFn, noteFn, timerFn, resumeAt(i + 1))
                if (outcome != BodyOutcome.COMPLETED) return outcome
                i++
                continue
            }
            try {
                // process() expands an alias itself and runs its lines as a body, so a `#wait`
                // in an alias used inside a body is scheduled rather than sent as text.
                process(c, captures, vars, msdp, sendFn, noteFn, timerFn)
            } catch (@Suppress("UNUSED_VARIABLE") b: BreakSignal) {
                return BodyOutcome.BREAK
            } catch (@Suppress("UNUSED_VARIABLE") c: ContinueSignal) {
                return BodyOutcome.CONTINUE
            }
            i++
        }
        return BodyOutcome.COMPLETED
    }

    /**
     * Parse #N prefix for command repetition.
     * Returns: (repeatCount, commandToRun)
     * Examples: "#10 get all", "#5 north"
     */
    private fun parseRepeatCount(cmd: String): Pair<Int, String> {
        if (!cmd.startsWith("#")) return Pair(1, cmd)

        // A digits-only form like `#10` with no command fails this match and is processed as a
        // literal line with a count of 1.
        val match = Regex("""^#(\d+)\s+(.+)$""").find(cmd) ?: return Pair(1, cmd)

        val count = match.groupValues[1].toIntOrNull() ?: 1
        val command = match.groupValues[2]

        // Counts are clamped to 1..1000, so `#0 north` runs once and `#5000 north` runs 1000
        // times. An overflowing digit string fails toIntOrNull and falls back to 1.
        return Pair(count.coerceIn(1, 1000), command) // Cap at 1000 repeats for safety
    }

    /**
     * Substitute variable references in a string.
     * - %1, %2, %3, etc.: Regex capture groups
     * - @varname: User-defined variables
     * - @msdp.METRIC: MSDP metric values
     * Unknown references are left as written.
     */
    private fun substitute(
        text: String,
        captures: List<String>,
        vars: Map<String, String>,
        msdp: Map<String, String>
    ): String {
        var result = text

        // Replace %1, %2, etc. with capture groups, by whole number: `%10` is capture 10.
        result = Regex("%(\\d+)").replace(result) { m ->
            m.groupValues[1].toIntOrNull()?.let { captures.getOrNull(it - 1) } ?: m.value
        }

        // Replace @var references, iterating up to [MAX_SUBSTITUTE_PASSES]
        // times so a var whose value itself contains another var ref
        // resolves to its final concrete value instead of leaking
        // unresolved @tokens into sendFn. The loop stops as soon as a
        // pass produces no change.
        for (pass in 0 until MAX_SUBSTITUTE_PASSES) {
            val before = result
            // First MSDP.
            result = Regex("""@msdp\.([A-Za-z_][A-Za-z0-9_]*)""").replace(result) { match ->
                msdp[match.groupValues[1]] ?: match.value
            }
            // Then user vars. Leave unresolved @msdp.* references alone.
            result = Regex("""@([A-Za-z_][A-Za-z0-9_]*)""").replace(result) { match ->
                val name = match.groupValues[1]
                // The name "msdp" is skipped here so that an unresolved @msdp.X keeps its full
                // form instead of having `@msdp` looked up as a user var.
                if (name == "msdp") match.value else (vars[name] ?: match.value)
            }
            // The loop stops once a pass yields no change. A cycle such as @a="@b", @b="@a" never
            // stabilizes and stops only at the pass cap, with an @token still present.
            if (result == before) break
        }

        return result
    }

    /**
     * Handle #var @varname value
     * Examples:
     *   #var @myvar 5
     *   #var @mystring some text here
     *
     * If the line is exactly `#var <name>` (one word only, no value) the
     * current value of `@<name>` is echoed to the local note stream instead
     * of being silently discarded.
     */
    private fun handleVar(
        cmd: String,
        captures: List<String>,
        vars: MutableMap<String, String>,
        msdp: Map<String, String>,
        noteFn: (String) -> Unit
    ) {
        val trimmed = cmd.trim()
        // `#var` on its own (no args at all) → list every assigned
        // variable. Must run before the one-arg read-one path below.
        if (trimmed.lowercase() == "#var") {
            listAllVars(vars, noteFn)
            return
        }
        // Braced form: #var {name} {value...}
        // Supports names starting with @ or without.
        val bracedRx = Regex("""(?i)#var\s+\{([^}]+)\}\s+\{([^}]*)\}""")
        // The braced regex is not anchored, so `{x} {y}` anywhere in the line triggers it. Each
        // group stops at the first `}`.
        val match = if (bracedRx.containsMatchIn(cmd)) {
            val m = bracedRx.find(cmd)
            if (m != null) Pair(m.groupValues[1].trim(), m.groupValues[2].trim())
            else Pair("", "")
        } else {
            // Fall back to unbraced parse: `#var name value`.
            // If no value is present this is a READ query: look up the
            // name and echo its current value (or a "not set" marker).
            val rest = if (trimmed.lowercase().startsWith("#var ")) trimmed.substring(5).trim() else ""
            val parts = rest.split(Regex("\\s+"), limit = 2)
            // A name with no value is a read query. It echoes the value and returns without
            // writing anything, so `#var x` never clears x.
            if (parts.size == 1) {
                val rawName = parts[0].trim()
                if (rawName.isNotEmpty()) {
                    val displayName = if (rawName.startsWith("@")) rawName.substring(1) else rawName
                    val current = vars[displayName]
                    if (current != null) {
                        noteFn("@$displayName = $current")
                    } else {
                        noteFn("@$displayName is not set")
                    }
                }
                return
            }
            if (parts.size < 2) return
            Pair(parts[0], parts[1])
        }
        val (rawName, value) = match
        if (rawName.isEmpty()) return
        val varName = if (rawName.startsWith("@")) rawName.substring(1) else rawName
        if (varName.isEmpty()) return
        // The value is substituted at assignment time. `#var @a @b` stores b's current value, not
        // a live reference.
        val expandedValue = substitute(value, captures, vars, msdp)
        vars[varName] = expandedValue
    }

    /** Pretty-print every entry in [vars] sorted alphabetically
     *  to [noteFn] using `@name = value` format (aligned). */
    private fun listAllVars(vars: MutableMap<String, String>, noteFn: (String) -> Unit) {
        if (vars.isEmpty()) { noteFn("(no variables set)"); return }
        val sorted = vars.entries.sortedWith(ListAllVarsComparator())
        // The padding width is capped at 24. Longer names are not truncated, so they push their
        // values out of alignment.
        val width = sorted.maxOf { it.key.length }.coerceAtMost(24)
        noteFn("── Variables (${sorted.size}) ──")
        for ((k, v) in sorted) {
            val name = k.padEnd(width, ' ')
            // Values longer than 80 characters are cut to 80 plus an ellipsis. Only the display is
            // cut; the stored value is unchanged.
            val shown = if (v.length > 80) v.take(80) + "…" else v
            noteFn("@$name = $shown")
        }
    }

    /**
     * Handle #math @varname expression
     * Examples:
     *   #math @health %1 + 5
     *   #math @potions ( @potions / 2 )
     */
    private fun handleMath(
        cmd: String,
        captures: List<String>,
        vars: MutableMap<String, String>,
        msdp: Map<String, String>
    ) {
        val trimmed = cmd.trim()
        // Braced form: #math {name} {expression...}
        val bracedRx = Regex("""(?i)#math\s+\{([^}]+)\}\s+\{([^}]+)\}""")
        val (rawName, exprStr) = if (bracedRx.containsMatchIn(cmd)) {
            val m = bracedRx.find(cmd)
            if (m != null) Pair(m.groupValues[1].trim(), m.groupValues[2].trim()) else Pair("", "")
        } else {
            if (!trimmed.lowercase().startsWith("#math ")) return
            val rest = trimmed.substring(6).trim()
            val parts = rest.split(Regex("\\s+"), limit = 2)
            if (parts.size < 2) return
            Pair(parts[0], parts[1])
        }
        if (rawName.isEmpty()) return
        val varName = if (rawName.startsWith("@")) rawName.substring(1) else rawName
        if (varName.isEmpty()) return

        // Substitute variables and captures
        val expr = substitute(exprStr, captures, vars, msdp)

        // Evaluate expression
        val result = evaluateExpression(expr, vars)
        // A malformed expression evaluates to 0 and still overwrites the variable.
        vars[varName] = result.toString()
    }

    /**
     * Handle #if {condition} {body_command}
     * Examples:
     *   #if {@health < %1 / 2} {flee}
     *   #if {@target > 0} {kill @target}
     *   #if {@status == active} {dance}
     *
     * Also accepts `#if {cond} {then} {else}` and chains of
     * `#elseif {cond} {body}` followed by an optional `#else {body}`.
     * Branch bodies run through [runBodyParts], so a `#wait N` inside the
     * matched branch is scheduled via the thread-local [bodyScheduler].
     * Returns the branch's outcome, with [afterAsync] as in [runIfBody].
     */
    private fun handleIf(
        cmd: String,
        captures: List<String>,
        vars: MutableMap<String, String>,
        msdp: Map<String, String>,
        sendFn: (String) -> Unit,
        noteFn: (String) -> Unit,
        timerFn: (action: String, name: String) -> Boolean,
        afterAsync: (BodyOutcome) -> Unit = {}
    ): BodyOutcome {
        /** One `{cond} {body}` pair from an `#if` chain. */
        class IfClause(val cond: String?, val body: String)

        val keywordRx = Regex("""(?i)^\s*#if\b""")
        val m = keywordRx.find(cmd) ?: return BodyOutcome.COMPLETED
        val afterKeyword = m.range.last + 1

        // The 3-arg form is tried first. `#if {c} {t} {e}` uses the third block as the else body,
        // so an unlabeled third block never starts a chain.
        val threeArgs = extractBracedArgs(cmd, afterKeyword, 3)
        if (threeArgs != null) {
            val condRaw = threeArgs[0].trim()
            val thenBody = threeArgs[1]
            val elseBody = threeArgs[2]
            if (condRaw.isEmpty()) {
                ScriptDebug.error("#if: empty condition in ${cmd.take(80)}")
                return BodyOutcome.COMPLETED
            }
            val cond = substitute(condRaw, captures, vars, msdp)
            val result = evaluateCondition(cond, vars)
            val body = if (result) thenBody else elseBody
            if (ScriptDebug.enabled) {
                ScriptDebug.emit(
                    ScriptDebug.Category.IF_EVAL,
                    "#if {$cond} = $result → ${if (result) "THEN" else "ELSE"} (3-arg)"
                )
            }
            return runIfBody(body, captures, vars, msdp, sendFn, noteFn, timerFn, afterAsync)
        }

        // 2- or N-arg form: dispatch to first truthy {cond} {body} in the chain.
        val twoFirst = extractBracedArgs(cmd, afterKeyword, 2)
        if (twoFirst == null) {
            ScriptDebug.error("#if: brace mismatch in ${cmd.take(80)}")
            return BodyOutcome.COMPLETED
        }
        val firstCond = twoFirst[0].trim()
        val firstBody = twoFirst[1]
        if (firstCond.isEmpty()) {
            ScriptDebug.error("#if: empty condition in ${cmd.take(80)}")
            return BodyOutcome.COMPLETED
        }
        val clauses = mutableListOf(IfClause(firstCond, firstBody))

        var afterPos = afterArgsAt(cmd, afterKeyword, 2)
        val elseIfRx = Regex("""(?i)^#elseif\b""")
        val elseRx = Regex("""(?i)^#else\b""")
        while (true) {
            val tail = cmd.substring(afterPos).trimStart()
            if (tail.isEmpty()) break
            // This is the length of whitespace trimmed from the tail, added back so afterPos stays
            // an index into cmd.
            val consumedSkipped = cmd.length - afterPos - tail.length
            // `\b` means `#elseif` also satisfies the `#else` regex. Checking matchElseIf first is
            // what keeps an elseif from being read as an else.
            val matchElseIf = elseIfRx.find(tail)
            val matchElse = elseRx.find(tail)
            if (matchElseIf != null) {
                val keywordLen = matchElseIf.range.last + 1
                val args = extractBracedArgs(tail, keywordLen, 2)
                if (args == null) {
                    ScriptDebug.error("#elseif: expected {cond} {body} in ${cmd.take(120)}")
                    break
                }
                clauses.add(IfClause(args[0].trim(), args[1]))
                // afterArgsAt returns an index into the tail, which also counts the keyword, so it
                // is added to the skipped prefix.
                afterPos += consumedSkipped + afterArgsAt(tail, keywordLen, 2)
                continue
            }
            if (matchElse != null) {
                val keywordLen = matchElse.range.last + 1
                val args = extractBracedArgs(tail, keywordLen, 1)
                if (args == null) {
                    ScriptDebug.error("#else: expected {body} in ${cmd.take(120)}")
                } else {
                    clauses.add(IfClause(null, args[0]))
                }
            }
            // Both #else and any unrecognized trailing text end the scan. Clauses after an #else
            // are never read.
            break
        }

        for ((idx, clause) in clauses.withIndex()) {
            val condRaw = clause.cond
            if (condRaw == null) {
                // #else — unconditional firing
                if (ScriptDebug.enabled) {
                    ScriptDebug.emit(
                        ScriptDebug.Category.IF_EVAL,
                        "#if chain → ELSE branch (no prior cond matched)"
                    )
                }
                return runIfBody(clause.body, captures, vars, msdp, sendFn, noteFn, timerFn, afterAsync)
            }
            val cond = substitute(condRaw, captures, vars, msdp)
            val truthy = evaluateCondition(cond, vars)
            if (ScriptDebug.enabled) {
                val label = if (idx == 0) "#if" else "#elseif[$idx]"
                ScriptDebug.emit(
                    ScriptDebug.Category.IF_EVAL,
                    "$label {$cond} = $truthy ${if (truthy) "→ BRANCH FIRED" else "→ skip"}"
                )
            }
            if (truthy) {
                return runIfBody(clause.body, captures, vars, msdp, sendFn, noteFn, timerFn, afterAsync)
            }
        }
        if (ScriptDebug.enabled) {
            ScriptDebug.emit(ScriptDebug.Category.IF_EVAL, "#if chain → no branch matched, no #else, skipping")
        }
        return BodyOutcome.COMPLETED
    }

    /**
     * Skip past up to [count] consecutive `{...}` blocks in [s] starting at
     * [startIdx] and return the index just after the last one consumed.
     * Stops early at the first non-brace, non-whitespace character.
     */
    private fun afterArgsAt(s: String, startIdx: Int, count: Int): Int {
        var i = startIdx
        var consumed = 0
        while (consumed < count && i < s.length) {
            while (i < s.length && s[i].isWhitespace()) i++
            if (i >= s.length || s[i] != '{') break
            i++
            var depth = 1
            // An unclosed block runs to the end of the string and still counts as consumed.
            // Callers validate with extractBracedArgs first.
            while (i < s.length && depth > 0) {
                when (s[i]) {
                    '{' -> depth++
                    '}' -> depth--
                }
                i++
            }
            consumed++
        }
        return i
    }

    /**
     * Handle #note ... (emits display text via noteFn).
     * Accepts either `#note {text}` or `#note text`. Substitutes @var / %N /
     * msdp tokens before display so the user can trace branch evaluation
     * end-to-end. Silently ignored if no text provided.
     */
    private fun handleNote(
        cmd: String,
        captures: List<String>,
        vars: MutableMap<String, String>,
        msdp: Map<String, String>,
        noteFn: (String) -> Unit
    ) {
        val trimmed = cmd.trim()
        // Braced form: `#note {text...}` — strip the first {...} group.
        val bracedRx = Regex("(?i)#note\\s+\\{([^}]*)\\}")
        // The braced form stops at the first `}`, so braces in note text truncate it.
        val text = if (bracedRx.containsMatchIn(cmd)) {
            val m = bracedRx.find(cmd) ?: return
            m.groupValues[1].trim()
        } else {
            // Fallback unbraced form: `#note <text>`, for users who omit
            // the braces.
            if (!trimmed.lowercase().startsWith("#note ")) return
            trimmed.substring(6).trim()
        }
        if (text.isEmpty()) return
        val rendered = substitute(text, captures, vars, msdp)
        noteFn(rendered)
    }

    /**
     * Handle `#timer start|stop|toggle <name>` — the script-side
     * timer-control primitive for the trigger flow.
     *
     * Resolution + start/stop are done by the `timerFn` callback.
     *
     * Errors (missing name, bad action, no matching timer) surface
     * through [noteFn] so the user sees why a trigger did nothing,
     * instead of throwing — a typo in one `#timer` command must not
     * abort the rest of the trigger body.
     */
    private fun handleTimer(
        cmd: String,
        captures: List<String>,
        vars: MutableMap<String, String>,
        msdp: Map<String, String>,
        timerFn: (action: String, name: String) -> Boolean,
        noteFn: (String) -> Unit
    ) {
        val trimmed = cmd.trim()

        DiagnosticLogger.log("CmdProc", "handleTimer fired with cmd=\"$cmd\" trimmed=\"$trimmed\"")

        // The dispatch guarantees a `#timer ` prefix, so dropping 6 chars is safe for that entry
        // point. Only the name is substituted; the action is matched literally.
        val afterKeyword = trimmed.substring(6).trim()
        if (afterKeyword.isEmpty()) {
            noteFn("Usage: #timer start|stop|toggle <name>")
            return
        }
        val space = afterKeyword.indexOf(' ')
        if (space < 0) {
            noteFn("Usage: #timer start|stop|toggle <name>  (missing name after '$afterKeyword')")
            return
        }
        val rawAction = afterKeyword.substring(0, space).lowercase()
        if (rawAction !in setOf("start", "stop", "toggle")) {
            noteFn("#timer action must be start, stop, or toggle (got '$rawAction')")
            return
        }
        val rawName = afterKeyword.substring(space + 1).trim()
        if (rawName.isEmpty()) {
            noteFn("#timer $rawAction needs a timer name")
            return
        }
        // Substitute %N captures + @var + @msdp. tokens so the timer name
        // can come from a trigger capture or user variable.
        val resolvedName = substitute(rawName, captures, vars, msdp)
        val ok = timerFn(rawAction, resolvedName)
        if (!ok) noteFn("No timer named '$resolvedName' (check Tools -> Timers).")
    }

    /**
     * Evaluate a string as a mathematical expression.
     * Supports: +, -, *, /, parentheses, and variable substitution.
     * Returns: Integer result (no floating point).
     */
    private fun evaluateExpression(expr: String, vars: Map<String, String>): Long {
        return try {
            // Simple recursive descent parser for basic arithmetic
            ExprParser(expr.trim(), vars).parse()
        } catch (_: Exception) {
            0L // On error, treat as 0
        }
    }

    /**
     * Recursive-descent parser for integer arithmetic: `+ - * /`, unary
     * minus, parentheses, digits and `@name` variables. Unknown variables,
     * non-numeric values and division by zero all yield 0.
     */
    private class ExprParser(private val expr: String, private val vars: Map<String, String>) {
        private var pos = 0

        fun parse(): Long = parseAddSub()

        private fun skipSpace() {
            while (pos < expr.length && expr[pos].isWhitespace()) pos++
        }

        private fun parseAddSub(): Long {
            var left = parseMulDiv()
            while (true) {
                skipSpace()
                if (pos >= expr.length) return left
                val op = expr[pos]
                if (op != '+' && op != '-') return left
                pos++
                val right = parseMulDiv()
                // Long arithmetic is used without overflow checks, so very large values wrap
                // around.
                left = if (op == '+') left + right else left - right
            }
        }

        private fun parseMulDiv(): Long {
            var left = parseAtom()
            while (true) {
                skipSpace()
                if (pos >= expr.length) return left
                val op = expr[pos]
                if (op != '*' && op != '/') return left
                pos++
                val right = parseAtom()
                left = when (op) {
                    '*' -> left * right
                    '/' -> if (right == 0L) 0L else left / right
                    else -> left
                }
            }
        }

        private fun parseAtom(): Long {
            skipSpace()
            if (pos >= expr.length) return 0L
            val c = expr[pos]
            return when {
                c == '(' -> {
                    pos++
                    val value = parseAddSub()
                    skipSpace()
                    // A missing `)` is tolerated, so `(1+2` still evaluates to 3.
                    if (pos < expr.length && expr[pos] == ')') pos++
                    value
                }
                c == '-' -> {
                    pos++
                    -parseAtom()
                }
                c == '@' -> {
                    pos++
                    val start = pos
                    while (pos < expr.length && (expr[pos].isLetterOrDigit() || expr[pos] == '_')) pos++
                    val name = expr.substring(start, pos)
                    // Variables are normally resolved by substitute before parsing. This lookup
                    // only sees names left unresolved, so @missing evaluates to 0, as does a
                    // non-integer value.
                    vars[name]?.toLongOrNull() ?: 0L
                }
                c.isDigit() -> {
                    val start = pos
                    while (pos < expr.length && expr[pos].isDigit()) pos++
                    expr.substring(start, pos).toLongOrNull() ?: 0L
                }
                else -> {
                    // An unknown character is consumed and counts as 0, so `5 x` parses as 5 and
                    // stops at the `x`. The trailing text is ignored, because parse never checks
                    // that pos reached the end.
                    pos++
                    0L
                }
            }
        }
    }

    /**
     * Evaluate a conditional expression.
     * Supports compound booleans: `expr && expr && expr`,
     * `expr || expr || expr`, mixed with the usual precedence
     * (`&&` binds tighter than `||`, matching C/Java semantics).
     * Parentheses around a sub-condition are allowed.
     * Single comparisons supported:
     *   - @var == value (numeric or string, auto-detected)
     *   - @var != value (numeric or string)
     *   - @var > value, @var < value, @var >= value, @var <= value
     */
    private fun evaluateCondition(cond: String, vars: Map<String, String>): Boolean {
        val text = stripOuterParens(cond.trim())
        if (text.isEmpty()) return false
        // Split on top-level || first (lowest precedence), then && (higher).
        val orParts = splitTopLevel(text, "||")
        // `||` is split first so that `&&` binds tighter. For example, `a || b && c` becomes a OR
        // (b AND c).
        if (orParts.size > 1) return orParts.any { evaluateCondition(it, vars) }
        val andParts = splitTopLevel(text, "&&")
        if (andParts.size > 1) return andParts.all { evaluateCondition(it, vars) }
        // No top-level && or ||: strip any fully-enclosing parens and
        // evaluate as a single simple comparison.
        if (text.startsWith("(") && text.endsWith(")") && text != stripOuterParens(text)) {
            return evaluateCondition(stripOuterParens(text), vars)
        }
        return evaluateLeaf(text, vars)
    }

    /**
     * Remove a fully-wrapping pair of outer parens from a condition if they
     * actually wrap the whole thing (i.e. the matching `)` is the last char).
     * So  "(a && b)" → "a && b", but  "(a == 1) && (b == 2)"  stays.
     */
    private fun stripOuterParens(cond: String): String {
        if (cond.length < 2 || !cond.startsWith("(") || !cond.endsWith(")")) return cond
        var depth = 0
        var inString: Char? = null
        for ((i, c) in cond.withIndex()) {
            if (inString != null) { if (c == inString) inString = null; continue }
            if (c == '"' || c == '\'') { inString = c; continue }
            if (c == '(') depth++
            else if (c == ')') {
                depth--
                if (depth == 0 && i != cond.length - 1) return cond
            }
        }
        return cond.substring(1, cond.length - 1).trim()
    }

    /**
     * Split [cond] on [op] ("&&" or "||") but only at top depth (not inside
     * parens, not inside quoted strings).
     */
    private fun splitTopLevel(cond: String, op: String): List<String> {
        if (op.isEmpty()) return listOf(cond)
        val out = mutableListOf<String>()
        var depth = 0
        var inString: Char? = null
        var lastSplit = 0
        var i = 0
        while (i < cond.length) {
            val c = cond[i]
            if (inString != null) {
                if (c == inString) inString = null
                i++; continue
            }
            if (c == '"' || c == '\'') { inString = c; i++; continue }
            if (c == '(') { depth++; i++; continue }
            // Depth may go negative on unmatched `)`. After that, no top-level split happens for
            // the rest of the string.
            if (c == ')') { depth--; i++; continue }
            if (depth == 0 && i + op.length <= cond.length &&
                cond.regionMatches(i, op, 0, op.length, ignoreCase = false)) {
                out.add(cond.substring(lastSplit, i))
                lastSplit = i + op.length
                i += op.length
                continue
            }
            i++
        }
        out.add(cond.substring(lastSplit))
        return out
    }

    /** Evaluate a single simple comparison leaf. */
    private fun evaluateLeaf(cond: String, vars: Map<String, String>): Boolean {
        return try {
            // Two-char operators (>=, <=, ==, !=) are tried FIRST so they
            // aren't mistaken for a single `>` or `<`.
            Regex("""([^<>=!]+)(>=|<=|==|!=)([^<>=!]+)""").find(cond)?.let { mm ->
                val left = mm.groupValues[1].trim()
                val right = mm.groupValues[3].trim()
                val op = mm.groupValues[2]

                // Determine if comparison is numeric or string
                val isEquality = op == "==" || op == "!="
                if (isEquality) {
                    // A side containing letters (after removing @var names) is
                    // compared as a string; otherwise both sides are numeric.
                    val stripVar = Regex("@[A-Za-z_][A-Za-z0-9_]*")
                    val leftClean = stripVar.replace(left, "")
                    val rightClean = stripVar.replace(right, "")
                    // Letters remaining after @names are removed force a string compare on the raw
                    // text. For example, `5 == five` is false, while `05 == 5` compares
                    // numerically and is true.
                    val leftIsString = leftClean.any { it.isLetter() }
                    val rightIsString = rightClean.any { it.isLetter() }

                    if (leftIsString || rightIsString) {
                        val eq = (left == right)
                        return if (op == "==") eq else !eq
                    } else {
                        val leftVal = evaluateExpression(left, vars)
                        val rightVal = evaluateExpression(right, vars)
                        return if (op == "==") leftVal == rightVal else leftVal != rightVal
                    }
                } else {
                    val leftVal = evaluateExpression(left, vars)
                    val rightVal = evaluateExpression(right, vars)
                    return when (op) {
                        ">=" -> leftVal >= rightVal
                        "<=" -> leftVal <= rightVal
                        else -> false
                    }
                }
            }

            // Single character comparison: > or <
            Regex("""([^<>]+)([<>])([^<>]+)""").find(cond)?.let { mm ->
                val left = evaluateExpression(mm.groupValues[1].trim(), vars)
                val op = mm.groupValues[2]
                val right = evaluateExpression(mm.groupValues[3].trim(), vars)
                return when (op) {
                    ">" -> left > right
                    "<" -> left < right
                    else -> false
                }
            }

            // Unrecognized format
            false
        } catch (_: Exception) {
            false // On error, condition is false
        }
    }

    /** Safety cap on `#while` iterations so a script bug can't lock up the client. */
    private const val MAX_WHILE_ITERS = 10_000
    /**
     * Case-insensitive `#while` keyword matcher. `\b` after the keyword
     * accepts both `#while {` and `#while{`.
     */
    @Suppress("RegExpSimplifiable")
    private val WHILE_RX = Regex("""(?i)^#while\b""")
    /**
     * Handle `#while {condition} {body}` — Repeats the body while the
     * condition evaluates to true. Stops on `#break`, or when
     * [MAX_WHILE_ITERS] is reached.
     *
     * The condition is RE-EVALUATED each iteration with substitution
     * applied, so `#while {@health > 0} {kick @target}` naturally
     * stops when health hits 0 (provided the body modifies it).
     */
    private fun handleWhile(
        cmd: String,
        captures: List<String>,
        vars: MutableMap<String, String>,
        msdp: Map<String, String>,
        sendFn: (String) -> Unit,
        noteFn: (String) -> Unit,
        timerFn: (action: String, name: String) -> Boolean
    ) {
        val trimmed = cmd.trim()
        val kwMatch = WHILE_RX.find(trimmed) ?: return
        val args = extractBracedArgs(trimmed, kwMatch.range.last + 1, 2) ?: run {
            noteFn("[#while] usage: #while {condition} {body}")
            return
        }
        val condRaw = args[0].trim()
        val body = args[1]
        if (condRaw.isEmpty()) { noteFn("[#while] empty condition"); return }

        // Split the body once so each iteration runs the parts directly
        // via [runBodyParts]:
        //   1. `#wait N` inside the body suspends the loop correctly —
        //      [runBodyParts] has special handling for WAIT and tells
        //      us when scheduling occurred (ASYNC).
        //   2. After an async wait completes, we resume the loop
        //      directly instead of re-entering from the top, and @vars
        //      mutated mid-body take effect.
        val bodyParts = splitBraceBalanced(body, ";\n")
        // A body that splits into nothing returns before the condition is evaluated at all.
        if (bodyParts.isEmpty()) return

        var iters = 0

        fun runIteration() {
            while (true) {
                // When the cap is reached, a note is written and the loop stops without throwing,
                // so the caller goes on with its next command.
                if (iters >= MAX_WHILE_ITERS) {
                    noteFn("[#while] hit iteration cap ($MAX_WHILE_ITERS) — aborting")
                    return
                }
                val cond = substitute(condRaw, captures, vars, msdp)
                if (!evaluateCondition(cond, vars)) return
                iters++
                val outcome = runBodyParts(
                    bodyParts, 0, captures, vars, msdp, sendFn, noteFn, timerFn
                ) { deferred ->
                    // COMPLETED / CONTINUE after a deferred tail → resume
                    // the loop; BREAK → exit.
                    if (deferred != BodyOutcome.BREAK) runIteration()
                }
                when (outcome) {
                    BodyOutcome.BREAK -> return
                    // On ASYNC the loop must stop here. Continuing would run the next iteration
                    // while the deferred tail of this one is still pending, and the callback would
                    // then start a second, parallel loop.
                    BodyOutcome.ASYNC -> return  // callback will resume
                    // CONTINUE simply re-checks the condition. The rest of the body was already
                    // skipped by runBodyParts.
                    BodyOutcome.COMPLETED, BodyOutcome.CONTINUE -> { /* fall out of when + loop */ }
                }
            }
        }
        runIteration()
    }

    /** Case-insensitive `#switch` keyword matcher. */
    @Suppress("RegExpSimplifiable")
    private val SWITCH_RX = Regex("""(?i)^#switch\b""")
    /**
     * Handle `#switch {variable} { #case {value} {body}; #case {b} {body}; #default {body} }`.
     *
     *   match by equality (post-substitution). First matching `#case`
     *   runs its body. Falls through to `#default` if no match.
     * `#break` inside a case ends the case body via [runBodyParts].
     *   No case needs `#break` to exit the switch.
     */
    private fun handleSwitch(
        cmd: String,
        captures: List<String>,
        vars: MutableMap<String, String>,
        msdp: Map<String, String>,
        sendFn: (String) -> Unit,
        noteFn: (String) -> Unit,
        timerFn: (action: String, name: String) -> Boolean
    ) {
        val trimmed = cmd.trim()
        val kwMatch = SWITCH_RX.find(trimmed) ?: return
        val args = extractBracedArgs(trimmed, kwMatch.range.last + 1, 2) ?: run {
            noteFn("[#switch] usage: #switch {value} { #case {x} {body}; #default {body} }")
            return
        }
        val target = substitute(args[0].trim(), captures, vars, msdp).trim()
        val blockBody = args[1]

        // Walk the clause block manually — each `#case ...` / `#default ...`
        // is a bounded brace pair. Pull them out by hand.
        var idx = 0
        var matched: String? = null
        var defaultBody: String? = null

        while (idx < blockBody.length) {
            // Skip whitespace / separators
            while (idx < blockBody.length && (blockBody[idx].isWhitespace() || blockBody[idx] == ';')) idx++
            if (idx >= blockBody.length) break
            val rest = blockBody.substring(idx)
            val restLower = rest.lowercase()
            when {
                // The keyword is matched without `\b`, so `#cases {…}` is also accepted. The
                // leftover "s" is not whitespace, so extractBracedArgs fails and the whole switch
                // is reported as malformed.
                restLower.startsWith("#case") -> {
                    val afterKw = idx + "#case".length
                    val ca = extractBracedArgs(blockBody, afterKw, 2) ?: run {
                        noteFn("[#switch] malformed #case (expected {pattern} {body})")
                        return
                    }
                    idx = afterArgsAt(blockBody, afterKw, 2)
                    // After the first match, later cases are still parsed to advance idx, but
                    // their patterns are not substituted or compared.
                    if (matched == null) {
                        val pattern = substitute(ca[0].trim(), captures, vars, msdp).trim()
                        // The compare is an exact, case-sensitive string equality after
                        // substitution and trimming. It is not numeric.
                        if (pattern == target) matched = ca[1]
                    }
                }
                restLower.startsWith("#default") -> {
                    val afterKw = idx + "#default".length
                    val db = extractBracedArgs(blockBody, afterKw, 1) ?: run {
                        noteFn("[#switch] malformed #default (expected {body})")
                        return
                    }
                    idx = afterArgsAt(blockBody, afterKw, 1)
                    // If there are several #default clauses, the last one wins.
                    defaultBody = db[0]
                }
                else -> {
                    // Junk between clauses — skip to just past the next `;`
                    // (or the end) to make progress.
                    val nextSemi = blockBody.indexOf(';', idx)
                    idx = if (nextSemi < 0) blockBody.length else nextSemi + 1
                }
            }
        }

        // With no matching case and no #default, nothing runs. A BREAK from the case body is
        // absorbed by runBodyParts, so it never escapes the switch.
        val toRun = matched ?: defaultBody ?: return
        val parts = splitBraceBalanced(toRun, ";\n")
        runBodyParts(parts, 0, captures, vars, msdp, sendFn, noteFn, timerFn)
    }

    /**
     * Handle `#foreach {list} {varname} {body}` — splits [list] on `;` or
     * `,`, runs [body] with [varname] set to each element in turn.
     * `#break` exits the loop; `#continue` skips to next iteration.
     *
     * Example:
     *   #foreach {fido;fluffy;spot} {target} {kick @target}
     */
    @Suppress("RegExpSimplifiable")
    private val FOREACH_RX = Regex("""(?i)^#foreach\b""")
    private fun handleForeach(
        cmd: String,
        captures: List<String>,
        vars: MutableMap<String, String>,
        msdp: Map<String, String>,
        sendFn: (String) -> Unit,
        noteFn: (String) -> Unit,
        timerFn: (action: String, name: String) -> Boolean
    ) {
        val trimmed = cmd.trim()
        val kwMatch = FOREACH_RX.find(trimmed) ?: return
        val args = extractBracedArgs(trimmed, kwMatch.range.last + 1, 3) ?: run {
            noteFn("[#foreach] usage: #foreach {list} {varname} {body}")
            return
        }
        val listRaw = substitute(args[0], captures, vars, msdp)
        val varName = args[1].trim().removePrefix("@")
        val body = args[2]
        if (varName.isEmpty()) { noteFn("[#foreach] empty variable name"); return }
        // Splits on both `;` and `,` with no quoting. An item that contains either character is
        // broken into several items, and empty items are dropped, so "a,,b" yields two items.
        val items = listRaw.split(';', ',').map { it.trim() }.filter { it.isNotEmpty() }
        if (items.isEmpty()) return

        // Same async-safe iteration as handleWhile — see that method's
        // comment for why we split the body once.
        val bodyParts = splitBraceBalanced(body, ";\n")
        var itemIdx = 0

        fun runOne() {
            while (true) {
                if (itemIdx >= items.size) return
                // The loop variable is written into the shared vars map and stays set to the last
                // item after the loop ends. An existing var of the same name is overwritten.
                vars[varName] = items[itemIdx]
                itemIdx++
                val outcome = runBodyParts(
                    bodyParts, 0, captures, vars, msdp, sendFn, noteFn, timerFn
                ) { deferred ->
                    if (deferred != BodyOutcome.BREAK) runOne()
                }
                when (outcome) {
                    BodyOutcome.BREAK, BodyOutcome.ASYNC -> return
                    BodyOutcome.COMPLETED, BodyOutcome.CONTINUE -> { /* loop */ }
                }
            }
        }
        runOne()
    }

    /**
     * Handle `#format {dest} {template} {arg1} {arg2} ...`.
     *
     * Builds a string by substituting arg values into the template using
     * shell-style tokens: `$1`, `$2`, … for positional args and `$*` for
     * all args joined by spaces. The result is stored in `@dest`.
     *
     * Example:
     *   `#format {rendered} {$1 $2} {hi} {world}` → `@rendered = "hi world"`
     *
     * If fewer args are provided than placeholders, the missing
     * placeholders stay literal so typos are visible in output
     * rather than silently resolving to empty.
     */
    @Suppress("RegExpSimplifiable")
    private val FORMAT_RX = Regex("""(?i)^#format\b""")
    private fun handleFormat(
        cmd: String,
        captures: List<String>,
        vars: MutableMap<String, String>,
        msdp: Map<String, String>,
        noteFn: (String) -> Unit
    ) {
        val trimmed = cmd.trim()
        val kwMatch = FORMAT_RX.find(trimmed) ?: return
        // Pull any number of remaining {args}. Start scanning right after
        // the keyword. Walk brace-balanced segments until we run out or
        // hit garbage.
        val all = mutableListOf<String>()
        var pos = kwMatch.range.last + 1
        while (pos < trimmed.length) {
            while (pos < trimmed.length && trimmed[pos].isWhitespace()) pos++
            if (pos >= trimmed.length) break
            val a = extractBracedArgs(trimmed, pos, 1) ?: break
            all.add(a[0])
            pos = afterArgsAt(trimmed, pos, 1)
        }
        if (all.size < 2) {
            noteFn("[#format] usage: #format {dest} {template} [{arg1} {arg2} ...]")
            return
        }
        val destName = all[0].trim().removePrefix("@")
        val template = all[1]
        val rawArgs = all.drop(2)
        if (destName.isEmpty()) { noteFn("[#format] empty destination variable name"); return }

        // Substitute @vars / msdp / trigger captures inside each arg so
        // users can pass `{@target}` etc.
        val resolvedArgs = rawArgs.map { substitute(it, captures, vars, msdp) }

        // Replace each `$N` with the corresponding resolved arg, then `$*`
        // with all args joined by spaces.
        var out = template
        // Args are replaced in index order on the growing string, so a resolved arg that itself
        // contains `$2` gets expanded by the later pass. For example, arg1 "$2" with arg2 "x"
        // gives "x".
        for (i in resolvedArgs.indices) {
            out = out.replace("\$${i + 1}", resolvedArgs[i])
        }
        // `$*` is replaced after the positional tokens. The joined text is therefore never
        // rescanned for `$N`.
        out = out.replace("\$*", resolvedArgs.joinToString(" "))
        // Finally run standard @var + msdp substitution on the result so
        // any @var references inside the template resolve.
        out = substitute(out, captures, vars, msdp)
        vars[destName] = out
    }
}
