package com.bravitix.client

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

import org.luaj.vm2.Globals
import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaFunction
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs
import org.luaj.vm2.compiler.LuaC
import org.luaj.vm2.lib.Bit32Lib
import org.luaj.vm2.lib.CoroutineLib
import org.luaj.vm2.lib.PackageLib
import org.luaj.vm2.lib.StringLib
import org.luaj.vm2.lib.TableLib
import org.luaj.vm2.lib.TwoArgFunction
import org.luaj.vm2.lib.VarArgFunction
import org.luaj.vm2.lib.jse.JseBaseLib
import org.luaj.vm2.lib.jse.JseMathLib

/**
 * Lua scripting engine backed by LuaJ (pure Java, no native libs).
 *
 * Sandbox policy:
 *  - Loads the base, package, bit32, table, string, math and coroutine libs.
 *  - Leaves out `os`, `io` and `debug`, and removes the `package` loaders,
 *    `require`, `dofile` and `loadfile` so file/process access stays off the table.
 *  - Adds a `mud` table that exposes the safe-by-design APIs scripts use
 *    to interact with the game.
 *
 * Threading:
 *  - Timer callbacks run on the executor passed in.
 */
class LuaEngine(
    private val sendFn: (String) -> Unit,
    private val noteFn: (String) -> Unit,
    private val msdp: Map<String, String>,
    private val vars: MutableMap<String, String>,
    private val executor: ScheduledExecutorService,
    private val uiHandler: MainHandler,
) : PluginEngine {

    private val globals: Globals
    private val matchFn: LuaValue
    private val nextId = AtomicLong(1L)
    /** Source filename of the script currently being loaded (via [runFile]). */
    @Volatile private var currentSourceFile: String = "(repl)"

    override val triggerCount: Int get() = triggers.size
    override val aliasCount: Int get() = aliases.size
    override val timerCount: Int get() = timers.size

    data class LuaTrigger(
        val id: Long,
        val pattern: String,
        val callback: LuaFunction,
        val sourceFile: String,
        val name: String? = null,    // optional name used by enable/disable/killTrigger
        @Volatile var enabled: Boolean = true,
    )
    data class LuaAlias(
        val id: Long,
        val name: String,
        val callback: LuaFunction,
        val sourceFile: String,
    )

    val triggers = CopyOnWriteArrayList<LuaTrigger>()
    val aliases  = CopyOnWriteArrayList<LuaAlias>()
    data class LuaTimer(
        val id: Long,
        val intervalMs: Long,
        val repeating: Boolean,
        val future: ScheduledFuture<*>,
        val sourceFile: String,
    )
    val timers   = CopyOnWriteArrayList<LuaTimer>()

    init {
        globals = buildSandboxedGlobals()
        installMudTable(globals)
        installMudletShim(globals)
        matchFn = globals.get("string").get("match")
    }

    // ---------- Globals ----------

    /**
     * Build a `Globals` from individual safe `*Lib` instances, without the
     * io/debug/os modules and without the package loaders.
     */
    private fun buildSandboxedGlobals(): Globals {
        val g = Globals()
        g.load(JseBaseLib())
        g.load(PackageLib())
        g.load(Bit32Lib())
        g.load(TableLib())
        g.load(StringLib())
        g.load(JseMathLib())
        g.load(CoroutineLib())
        // LuaC installs a compiler so `globals.load(string)` works.
        LuaC.install(g)
        // Nil the loader globals so any chunk that references them errors
        // cleanly instead of reaching files.
        g.get("package").let {
            if (!it.isnil()) {
                it.set("loadlib", LuaValue.NIL)
                it.set("searchers", LuaValue.NIL)
                it.set("searchpath", LuaValue.NIL)
            }
        }
        g.set("require", LuaValue.NIL)
        g.set("dofile", LuaValue.NIL)
        g.set("loadfile", LuaValue.NIL)

        // Route print through note() so output lands in the game view.
        g.set("print", object : VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                val sb = StringBuilder()
                for (i in 1..args.narg()) {
                    if (i > 1) sb.append('\t')
                    sb.append(args.arg(i).tojstring())
                }
                noteFn(sb.toString())
                return NONE
            }
        })
        return g
    }

    /** Send a command to the MUD, appending CR+LF unless it already ends in a newline. */
    private fun sendLine(cmd: String) {
        sendFn(if (cmd.endsWith("\n")) cmd else "$cmd\r\n")
    }

    private fun installMudTable(g: Globals) {
        val mud = LuaTable()

        // mud.send(cmd)
        mud.set("send", object : VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                val cmd = args.checkjstring(1)
                sendLine(cmd)
                return NONE
            }
        })

        // mud.note(text) — append a BraviTix-locally-formatted line to the view
        mud.set("note", object : VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                val s = args.checkjstring(1)
                noteFn(s)
                return NONE
            }
        })

        // mud.msdp(key)
        mud.set("msdp", object : VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                val key = args.checkjstring(1)
                val v = msdp[key] ?: return NIL
                return LuaValue.valueOf(v)
            }
        })

        // mud.vars — proxy table backed by `vars`, get/set go through metatable
        val varsTable = LuaTable()
        val varsMeta = LuaTable()
        varsMeta.set("__index", object : TwoArgFunction() {
            override fun call(t: LuaValue, key: LuaValue): LuaValue {
                val k = key.tojstring()
                return vars[k]?.let { LuaValue.valueOf(it) } ?: NIL
            }
        })
        varsMeta.set("__newindex", object : VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                val k = args.arg(2).tojstring()
                val v = args.arg(3)
                if (v.isnil()) vars.remove(k) else vars[k] = v.tojstring()
                return NONE
            }
        })
        varsTable.setmetatable(varsMeta)
        mud.set("vars", varsTable)

        // mud.trigger(pattern, fn, name?)  → returns id; optional `name`
        // lets the script enable/disable or remove the trigger by name later
        mud.set("trigger", object : VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                val pattern = args.checkjstring(1)
                val fn = args.checkfunction(2)
                // A nil third argument is treated the same as an absent one, so an unnamed trigger
                // cannot be reached by enable/disable/killTrigger.
                val name = if (args.narg() >= 3 && !args.arg(3).isnil()) args.checkjstring(3) else null
                try {
                    // Running the pattern once against an empty string makes malformed patterns
                    // fail here, at registration, instead of on every incoming line.
                    matchFn.invoke(varargsOf(valueOf(""), valueOf(pattern)))
                } catch (e: Throwable) {
                    noteFn("[Lua] bad trigger pattern '$pattern': ${e.message}")
                    return NIL
                }
                val id = nextId.getAndIncrement()
                triggers.add(LuaTrigger(id, pattern, fn, currentSourceFile, name = name))
                // Ids are returned as Lua numbers (doubles); they stay exact while below 2^53.
                return valueOf(id.toDouble())
            }
        })

        // mud.alias(name, fn) → id
        mud.set("alias", object : VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                val name = args.checkjstring(1)
                val fn = args.checkfunction(2)
                val id = nextId.getAndIncrement()
                aliases.add(LuaAlias(id, name, fn, currentSourceFile))
                return valueOf(id.toDouble())
            }
        })

        // mud.timer(seconds, fn) → id (one-shot — `fn` is called once after `seconds`)
        mud.set("timer", object : VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                val seconds = args.checkdouble(1)
                val fn = args.checkfunction(2)
                return valueOf(scheduleTimer(seconds, fn, repeating = false).toDouble())
            }
        })

        // mud.tick(seconds, fn) → id (recurring — `fn` is called every `seconds` until cancelled)
        mud.set("tick", object : VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                val seconds = args.checkdouble(1)
                val fn = args.checkfunction(2)
                return valueOf(scheduleTimer(seconds, fn, repeating = true).toDouble())
            }
        })

        // mud.cancel(id) — cancel either a one-shot or a tick-loop timer
        mud.set("cancel", object : VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                val id = args.checklong(1)
                cancelTimer(id)
                return NONE
            }
        })

        g.set("mud", mud)
    }

    private fun scheduleTimer(seconds: Double, fn: LuaFunction, repeating: Boolean): Long {
        val id = nextId.getAndIncrement()
        // Fractions of a millisecond are truncated and negatives clamp to 0: 1.5 s becomes 1500
        // ms, -2 s becomes 0 ms.
        val ms = (seconds * 1000.0).toLong().coerceAtLeast(0L)
        // Captured now because currentSourceFile is reset once the loading file finishes, and
        // error lines should name the script that created the timer.
        val source = currentSourceFile
        val fired = java.util.concurrent.atomic.AtomicBoolean()
        val runnable = Runnable {
            // Every failure is caught and turned into a note; a throwing repeating task would
            // otherwise be silently suppressed by the executor for all later runs.
            try {
                fn.call()
            } catch (e: LuaError) {
                noteFn("[Lua] timer error in $source: ${e.message}")
            } catch (e: Throwable) {
                noteFn("[Lua] timer crash in $source: ${e.message}")
            }
            // A fired one-shot is finished, so its entry leaves the list.
            if (!repeating) { fired.set(true); timers.removeIf { it.id == id } }
        }
        val future = try {
            if (repeating) {
                // scheduleAtFixedRate rejects a zero period with IllegalArgumentException, which
                // is not caught here, so tick(0, fn) fails as a Lua-side error.
                executor.scheduleAtFixedRate(runnable, ms, ms, TimeUnit.MILLISECONDS)
            } else {
                executor.schedule(runnable, ms, TimeUnit.MILLISECONDS)
            }
        } catch (e: RejectedExecutionException) {
            // A shut-down executor refuses new work; -1 is returned and nothing is recorded in
            // timers.
            return -1L
        }
        // The entry is added only after scheduling succeeds, so a very short one-shot can fire
        // before its entry exists; such an entry is removed again here.
        timers.add(LuaTimer(id, ms, repeating, future, source))
        if (fired.get()) timers.removeIf { it.id == id }
        return id
    }

    fun cancelTimer(id: Long) {
        // Unknown ids, including -1, are ignored.
        timers.find { it.id == id }?.let { entry ->
            entry.future.cancel(false)
            timers.remove(entry)
        }
    }

    // ---------- PluginEngine API ----------

    /**
     * LuaJ's parser can throw NullPointerException out of
     * `CompileState.pushfstring` on some Lua 5.3+/5.4-specific syntax.
     * We wrap load() + call() so a single bad script can never crash the
     * app; the user gets an error line explaining what happened.
     */
    override fun runFile(source: String, fileName: String): String? {
        // Set before loading so every registration made while the chunk runs is tagged with this
        // file.
        currentSourceFile = fileName
        // Strip `<const>` / `<close>` attribute annotations from `local`
        // declarations (single or comma-separated), which the 5.2 parser
        // can't read.
        val locals = Regex("""(\blocal\s+\w+(?:\s*,\s*\w+)*)\s*<\s*const\s*>""")
            .replace(source, "$1")
        // Runs after the const pass, so each pass handles one attribute; a name carrying both is
        // not matched.
        val cleaned = Regex("""(\blocal\s+\w+(?:\s*,\s*\w+)*)\s*<\s*close\s*>""")
            .replace(locals, "$1")
        return try {
            val chunk = globals.load(cleaned, fileName)
            chunk.call()
            null
        } catch (e: LuaError) {
            val msg = e.message ?: ""
            // A parser crash shows up as a LuaError whose message contains
            // the text of a Java NPE. Replace it with a friendly message.
            val looksLike53Trip = msg.contains("NullPointerException") ||
                msg.contains("CompileState.pushfstring")
            if (looksLike53Trip) {
                "[Lua] $fileName uses Lua 5.3+/5.4 syntax not supported by the " +
                    "embedded LuaJ 5.2 engine — script disabled.  Common culprits: " +
                    "`<const>`/`<close>` annotations, integer ops `//` `&` `|` `~` " +
                    "`<<` `>>`, f\"...{x}...\" templates, or `goto` in unusual " +
                    "positions.  Consider editing the file to remove these features, " +
                    "or wait for the Cobalt upgrade."
            } else {
                "[Lua] $msg"
            }
        } catch (e: NullPointerException) {
            // Genuine NPE outside a LuaError wrap — also the 5.3-parser-crash path
            "[Lua] $fileName: parser NPE — likely unsupported Lua 5.3+/5.4 syntax. " +
                "Detail: ${e.message ?: "(none)"}"
        } catch (e: Throwable) {
            "[Lua] crash: ${e.message ?: e.javaClass.simpleName}"
        } finally {
            // Reset so anything running outside of a file load (e.g. mud.trigger
            // called from a timer) gets tagged to a sensible label.
            currentSourceFile = "(repl)"
        }
    }

    /** Evaluate an expression entered in the REPL. */
    fun runExpression(source: String): String? {
        // Ensures REPL registrations are tagged "(repl)" even if a file load was interrupted.
        currentSourceFile = "(repl)"
        return try {
            val chunk = globals.load(source, "(repl)")
            chunk.call()
            null
        } catch (e: LuaError) {
            "[Lua] ${e.message}"
        } catch (e: Throwable) {
            "[Lua] crash: ${e.message}"
        }
    }

    /**
     * Fire triggers whose pattern matches [line]. Supports Lua capture groups:
     * captures are passed as additional arguments after the full line.
     *
     * Note: patterns are Lua patterns, not PCRE. They use `%d` instead of
     * `\d`, `%w` instead of `\w`, etc. There is NO `|` alternation and NO `\b`
     * word boundary. Pattern errors are caught and reported instead of
     * letting the whole line drop silently.
     */
    override fun runTriggers(line: String) {
        // Early return avoids allocating a Lua string for every incoming line when no triggers
        // exist.
        if (triggers.isEmpty()) return
        val lineVal = LuaValue.valueOf(line)
        // Prefer `string.find`, which returns the match start/end indices
        // followed by any captures.
        val findFn: LuaValue = try {
            // Looked up on every call so a script that replaced or removed string.find changes
            // what this loop uses.
            globals.get("string").get("find")
        } catch (e: Throwable) { LuaValue.NIL }
        // Iterating a CopyOnWriteArrayList walks a snapshot, so callbacks may add or kill triggers
        // without breaking this loop; changes take effect on the next line.
        for (t in triggers) {
            if (!t.enabled) continue
            val findResult: Varargs = try {
                if (findFn.isnil()) {
                    matchFn.invoke(LuaValue.varargsOf(lineVal, LuaValue.valueOf(t.pattern)))
                } else {
                    findFn.invoke(LuaValue.varargsOf(lineVal, LuaValue.valueOf(t.pattern)))
                }
            } catch (e: Throwable) {
                noteFn("[Lua] pattern error in ${t.sourceFile} ('${t.pattern}'): ${e.message}")
                continue
            }
            // A failed find or match returns a single nil, so checking argument 1 is enough to
            // skip non-matching lines.
            if (findResult.narg() == 0 || findResult.arg(1).isnil()) continue
            // When find is used with captures: returns i, j, cap1, cap2, ...
            // When unavailable: match returns the matched substring directly.
            val (matchedSubstring, captureCount, captureArgOffset) = if (findFn.isnil()) {
                // string.match yields either the whole match or only the captures, so here every
                // result is counted as a capture and matches[1] is the first value returned.
                Triple(findResult.arg(1).tojstring(), findResult.narg(), 1)
            } else {
                // string.find returns 1-based inclusive indices; optint falls back when a
                // capture-only pattern leaves them non-numeric. For "hp 40" and "%d+", start=4,
                // end=5, so substring(3, 5) gives "40".
                val start = findResult.arg(1).optint(1)
                val end   = findResult.arg(2).optint(start)
                // The indices count bytes of the Lua string, so the match is cut from those bytes.
                val whole =
                    if (start in 1..lineVal.rawlen() && start <= end && end <= lineVal.rawlen())
                        lineVal.substring(start - 1, end).tojstring()
                    else line
                // The first two results are the indices, so captures start at argument 3; with no
                // captures narg is 2 and captureCount is 0.
                Triple(whole, findResult.narg() - 2, 3)
            }
            // Make the full match available as the global `matches` table —
            // Mudlet-style triggers read `matches[2]`, `matches[3]` etc.
            val matchesTbl = LuaTable()
            matchesTbl.set(1, LuaValue.valueOf(matchedSubstring))
            for (i in 0 until captureCount) {
                matchesTbl.set(i + 2, findResult.arg(captureArgOffset + i))
            }
            // matches is one shared global, overwritten for each firing trigger, so a callback
            // that needs it later has to copy it before another line arrives.
            globals.set("matches", matchesTbl)
            try {
                val args = mutableListOf<LuaValue>(lineVal)
                for (i in 0 until captureCount) args.add(findResult.arg(captureArgOffset + i))
                t.callback.invoke(LuaValue.varargsOf(args.toTypedArray()))
            } catch (e: LuaError) {
                noteFn("[Lua] trigger error in ${t.sourceFile}: ${e.message}")
            } catch (e: Throwable) {
                noteFn("[Lua] trigger crash in ${t.sourceFile}: ${e.message}")
            }
        }
    }

    /**
     * TinTin++-style alias dispatch. Returns true if [input] was intercepted
     * (the caller shouldn't also send it raw).
     */
    override fun tryAlias(input: String): Boolean {
        val trimmed = input.trim()
        if (trimmed.isEmpty()) return false
        // Only the first space splits name from arguments; the rest, including further spaces,
        // reaches the callback as one string, or "" when absent.
        val space = trimmed.indexOf(' ')
        val name = if (space < 0) trimmed else trimmed.substring(0, space)
        val rest = if (space < 0) ""     else trimmed.substring(space + 1)
        // On duplicate names the earliest registered alias wins.
        val match = aliases.find { it.name == name } ?: return false
        try {
            match.callback.invoke(LuaValue.valueOf(rest))
        } catch (e: LuaError) {
            noteFn("[Lua] alias error in ${match.sourceFile}: ${e.message}")
        } catch (e: Throwable) {
            noteFn("[Lua] alias crash in ${match.sourceFile}: ${e.message}")
        }
        // True even if the callback errored, so the caller never also sends the raw input.
        return true
    }

    override fun reset() {
        triggers.clear()
        aliases.clear()
        // Futures are cancelled before the list is cleared so no scheduled callback outlives the
        // reset.
        timers.forEach { it.future.cancel(false) }
        timers.clear()
    }

    override fun shutdown() {
        reset()
    }

    // ---------- Mudlet compat shim — see SCRIPTING_REFERENCE.md "Mudlet compatibility" ----------

    /** Tracks every Mudlet-API name we've already warned about so we only
     *  warn once per stubbed function per engine instance. */
    private val stubWarned = ConcurrentHashMap.newKeySet<String>()

    /** Matches Mudlet colour tags such as `<red>` or `<255,0,0>`. */
    private val mudletColorTagRe = Regex("<[a-zA-Z0-9,#_ ]+>")

    private fun warnStubOnce(name: String) {
        // add returns false for names already in the set, so each name is noted once per engine.
        if (stubWarned.add(name)) {
            noteFn("[Lua] Mudlet API '$name' is stubbed — call succeeded but did nothing.")
        }
    }

    /**
     * Only the tags are removed, not the text between them: "<red>hi<reset>" becomes "hi".
     */
    private fun stripMudletColorTags(s: String): String = mudletColorTagRe.replace(s, "")

    /**
     * Install Mudlet-compat globals into [g]. Called from init after
     * installMudTable.
     */
    private fun installMudletShim(g: Globals) {
        // --- FULL SUPPORT ---
        g.set("send", object : VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                val s = args.checkjstring(1)
                sendLine(s)
                return NONE
            }
        })

        // --- ROUND-TO-NEAREST echo/cecho/decho/hecho/display → mud.note() ---
        val echoLike = object : VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                val s = args.checkjstring(1)
                noteFn(stripMudletColorTags(s))
                return NONE
            }
        }
        g.set("echo",    echoLike)
        g.set("cecho",   echoLike)
        g.set("decho",   echoLike)
        g.set("hecho",   echoLike)
        g.set("display", echoLike)

        // --- WORKING tempTimer (fn-only form) ---
        g.set("tempTimer", object : VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                val seconds = args.checkdouble(1)
                val a2 = args.arg(2)
                // Only a function second argument is accepted; string code would need load, which
                // is disabled.
                if (!a2.isfunction()) {
                    throw LuaError(
                        "tempTimer: code-as-string form not supported in BraviTix's sandbox. " +
                        "Rewrite as: tempTimer(${seconds.toLong()}, function() ... end). " +
                        "See SCRIPTING_REFERENCE.md 'Mudlet compatibility'."
                    )
                }
                return valueOf(scheduleTimer(seconds, a2.checkfunction(), repeating = false).toDouble())
            }
        })

        // --- WORKING tempTrigger (fn-only form) + PARTIAL tempRegexTrigger ---
        // Both share one implementation: the pattern is treated as a Lua
        // pattern either way.
        val tempTriggerLike = object : VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                val pattern = args.checkjstring(1)
                val a2 = args.arg(2)
                if (!a2.isfunction()) {
                    throw LuaError(
                        "tempTrigger: code-as-string form not supported in BraviTix's sandbox. " +
                        "Rewrite as: tempTrigger(\"$pattern\", function() ... end). " +
                        "See SCRIPTING_REFERENCE.md 'Mudlet compatibility'."
                    )
                }
                val id = nextId.getAndIncrement()
                // Triggers made this way have no name, so the by-name enable/disable/kill
                // functions never match them.
                triggers.add(LuaTrigger(id, pattern, a2.checkfunction(), currentSourceFile))
                return valueOf(id.toDouble())
            }
        }
        g.set("tempTrigger",      tempTriggerLike)
        g.set("tempRegexTrigger", tempTriggerLike)  // approximation — see note above

        // --- WORKING enableTrigger / disableTrigger / killTrigger (by name) ---
        // Only works when the trigger was registered with a `name` argument
        // in mud.trigger(pattern, fn, name). Silently no-ops otherwise.
        g.set("enableTrigger", object : VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                val name = args.checkjstring(1)
                // All triggers with the same name are toggled together.
                triggers.forEach { if (it.name == name) it.enabled = true }
                return NONE
            }
        })
        g.set("disableTrigger", object : VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                val name = args.checkjstring(1)
                triggers.forEach { if (it.name == name) it.enabled = false }
                return NONE
            }
        })
        g.set("killTrigger", object : VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                val name = args.checkjstring(1)
                // Removes every trigger sharing the name, not just the first.
                triggers.removeAll { it.name == name }
                return NONE
            }
        })

        // --- WORKING getVariable / setVariable (Mudlet-style global vars) ---
        g.set("getVariable", object : VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                val k = args.checkjstring(1)
                return vars[k]?.let { valueOf(it) } ?: NIL
            }
        })
        g.set("setVariable", object : VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                val k = args.checkjstring(1)
                val v = args.arg(2)
                if (v.isnil()) vars.remove(k) else vars[k] = v.tojstring()
                return NONE
            }
        })

        // --- ROUND-TO-NEAREST expandAlias → sendLine ---
        g.set("expandAlias", object : VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                val s = args.checkjstring(1)
                sendLine(s)
                return NONE
            }
        })

        // --- GMCP table backed by the msdp map ---
        g.set("gmcp", buildGmcpRoot())

        // --- STUBBED (call returns nothing + one-time warn) ---
        val stubbedNames = listOf(
            "feedTriggers",
            "raiseEvent",
            "tempButton",
            "tempColorTrigger"
        )
        for (name in stubbedNames) {
            g.set(name, object : VarArgFunction() {
                override fun invoke(args: Varargs): Varargs {
                    warnStubOnce(name)
                    return NONE
                }
            })
        }

        // --- UNSUPPORTED: raise Lua error with pointer to doc ---
        val unsupportedNames = listOf(
            "selectString", "moveCursor", "replace",
            "deleteLine", "insertText", "cinsertText",
            "loadstring", "load", "loadfile", "dofile"
        )
        for (name in unsupportedNames) {
            g.set(name, object : VarArgFunction() {
                override fun invoke(args: Varargs): Varargs {
                    throw LuaError(
                        "$name is not supported in BraviTix's Lua sandbox. " +
                        "See SCRIPTING_REFERENCE.md 'Mudlet compatibility' for the unsupported-API list " +
                        "and BraviTix equivalents."
                    )
                }
            })
        }

        // --- UNSUPPORTED: Geyser marker — any access raises a pointer to doc ---
        // Mudlet's Geyser is a rich UI framework. BraviTix routes UI through
        // triggers + mud.note instead of embedding GUI widgets in Lua.
        val geyserStub = LuaTable()
        val geyserMeta = LuaTable()
        geyserMeta.set("__index", object : VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                throw LuaError(
                    "Geyser UI is not supported in BraviTix (different render model). " +
                    "See SCRIPTING_REFERENCE.md 'Mudlet compatibility'."
                )
            }
        })
        geyserStub.setmetatable(geyserMeta)
        g.set("Geyser", geyserStub)

        // --- require-shim ---
        // require(name) returns a proxy module table (see makeModule) instead
        // of loading a file. Any missing key on a module auto-materialises as
        // a nested stub table, so chained access walks real tables instead
        // of throwing "attempt to index a nil value".
        val requireCache = linkedMapOf<String, LuaTable>()
        val moduleMeta = LuaTable()
        moduleMeta.set("__index", object : VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                // Module tables are the only expected self; anything else yields nil instead of a
                // stub.
                val self = args.arg(1).let { if (it.istable()) it.checktable() else return NIL }
                val key = args.arg(2)
                // Auto-materialise a nested stub on any access so intermediate
                // tables exist as real tables (not nil).
                val sub = LuaTable()
                sub.setmetatable(moduleMeta)
                // Storing the stub means later reads see a real field, and the same key returns
                // the same table each time.
                self.set(key, sub)
                return sub
            }
        })
        // Replaces the nil set in buildSandboxedGlobals; it never touches the filesystem.
        g.set("require", object : VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                // Modules are cached by name so repeated requires return the
                // same table.
                if (args.narg() < 1) return NIL
                val name = args.arg(1).tojstring()
                // Cache is per engine and never cleared by reset, so a module table persists
                // across reloads.
                return requireCache.getOrPut(name) { makeModule(moduleMeta) }
            }
        })
    }

    /**
     * Read a value from `gmcp` by dotted path, translating through the MSDP
     * map. Returns null if the path has no translation or the MSDP key has
     * no value.
     */
    private fun gmcpLookup(path: String): String? {
        val msdpKey = gmcpToMsdp[path] ?: return null
        return msdp[msdpKey]
    }

    /**
     * GMCP paths translated to MSDP keys.
     *
     * Anything outside this map returns nil + one-time warning via
     * warnStubOnce — scripts that expect rich GMCP data (e.g.
     * `gmcp.Char.Items.Inv`) will see nil rather than a crash.
     */
    private val gmcpToMsdp: Map<String, String> = mapOf(
        "Char.Vitals.hp"      to "HEALTH",
        "Char.Vitals.maxhp"   to "HEALTH_MAX",
        "Char.Vitals.mp"      to "MANA",
        "Char.Vitals.maxmp"   to "MANA_MAX",
        "Char.Vitals.sp"      to "STAMINA",
        "Char.Vitals.maxsp"   to "STAMINA_MAX",
        "Char.Status.level"   to "LEVEL",
        "Char.Status.opponent" to "OPPONENT_NAME",
        "Char.Base.name"      to "CHARACTER_NAME",
        "Room.Info.name"      to "ROOM_NAME",
        "Room.Info.vnum"      to "ROOM_VNUM",
        "Room.Info.area"      to "AREA_NAME",
    )

    /**
     * Build the root `gmcp` global. Every table access walks the dotted
     * path — either arriving at a known leaf (returned as a Lua string)
     * or terminating in a marker that triggers the one-time stub warning.
     *
     * We pre-materialise the chain lazily via metatables so `gmcp.Char`
     * returns a sub-table stub whose `__index` continues the walk.
     */
    private fun buildGmcpRoot(): LuaTable = buildGmcpNode("")

    private fun buildGmcpNode(pathSoFar: String): LuaTable {
        val node = LuaTable()
        val meta = LuaTable()
        meta.set("__index", object : TwoArgFunction() {
            override fun call(t: LuaValue, key: LuaValue): LuaValue {
                // For gmcp.Char.Vitals.hp, the path grows "Char", then "Char.Vitals", then
                // "Char.Vitals.hp", which maps to the MSDP key HEALTH.
                val newPath = if (pathSoFar.isEmpty()) key.tojstring() else "$pathSoFar.${key.tojstring()}"
                // 1. Known leaf value?
                gmcpLookup(newPath)?.let { return LuaValue.valueOf(it) }
                // 2. Known subtable? (any mapping starts with newPath + ".")
                if (gmcpToMsdp.keys.any { it.startsWith("$newPath.") }) {
                    return buildGmcpNode(newPath)
                }
                // 3. Unknown path — warn once + return NIL
                warnStubOnce("gmcp.$newPath")
                return NIL
            }
        })
        node.setmetatable(meta)
        return node
    }

    /** Delegates to the default [PluginEngine] implementation. */
    override fun raiseEvent(eventName: String, vararg args: String) {
        super.raiseEvent(eventName, *args)
    }


    /**
     * Build a proxy module that tolerates Mudlet-style top-level patterns:
     *
     *   - `module.<anything>` — auto-materialise a nested stub table on miss
     *     so chained access walks real tables one segment at a time.
     *   - `module.register(t)` — no-op, returns `t`.
     *   - `module:get_table(s)` — walk the dotted path creating real
     *     intermediate tables, return the terminal.
     */
    private fun makeModule(moduleMeta: LuaTable): LuaTable {
        val mod = LuaTable()
        val features = mutableMapOf<String, LuaValue>()
        mod.set("register", object : VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                // register(t) returns t (common pattern: `local t = module.register(t)`)
                return args.arg(1)
            }
        })
        mod.set("get_table", object : VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                val self = args.arg(1).let { if (it.istable()) it.checktable() else return NIL }
                val path = if (args.narg() >= 2) args.arg(2).tojstring() else ""
                var cur = self
                if (path.isEmpty()) return cur
                for (part in path.split(".")) {
                    val next = cur.get(part)
                    // Existing non-table values end the walk early and are returned as they are.
                    cur = when {
                        next.isnil() -> {
                            val t = LuaTable()
                            t.setmetatable(moduleMeta)
                            cur.set(part, t)
                            t
                        }
                        next.istable() -> next.checktable()
                        else -> return next
                    }
                }
                return cur
            }
        })
        // Per-module feature flags:
        //   cModule:define_feature('quaffing_backfill', false)
        //   if cModule:feature('quaffing_backfill') then ... end
        // Undefined features default to `true`.
        mod.set("define_feature", object : VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                if (args.narg() >= 2) {
                    // Storing nil as a value makes feature() return nil, which Lua treats as
                    // false.
                    features[args.arg(2).tojstring()] = args.arg(3)
                }
                return NONE
            }
        })
        mod.set("feature", object : VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                if (args.narg() < 2) return TRUE
                val k = args.arg(2).tojstring()
                // Undefined features read as true, so code guarded by feature() runs unless
                // explicitly turned off.
                return features[k] ?: TRUE
            }
        })
        // `module:safeSend(cmd)` sends the command unconditionally.
        mod.set("safeSend", object : VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                if (args.narg() >= 2) sendLine(args.arg(2).tojstring())
                return NONE
            }
        })
        // Set last so the explicit fields above are raw entries and never go through the auto-stub
        // __index.
        mod.setmetatable(moduleMeta)
        return mod
    }
}
