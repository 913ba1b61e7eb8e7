package com.bravitix.client

import com.bravitix.client.lua54.Lua54EngineAdapter
import com.termux.terminal.TerminalEmulator
import com.termux.terminal.TerminalOutput
import com.termux.terminal.TerminalSession
import com.termux.terminal.TerminalSessionClient
import java.io.File
import java.util.Calendar
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/** Feature flag: use the native Lua 5.4 engine. */
const val USE_NATIVE_LUA_54 = true

/**
 * Owns one character's connection, terminal emulator, script engines
 * and per-session state.
 */
class GameSession(
    val charName: String,
    val charPassword: String,
    val host: String = "mud.example",
    val port: Int = 8500,
    val mudName: String = "",
    private val mainHandler: MainHandler = Main.get()
) {
    /**
     * Single-threaded daemon executor for triggers, timers, Lua events
     * and emulator appends.
     */
    val scriptExecutor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "script-$charName").apply { isDaemon = true }
    }

    /**
     * Guards every [TerminalEmulator.append]. The emulator is not
     * thread-safe, so appends only happen inside a [synchronized] block
     * on this object.
     */
    val emulatorLock = Any()

    @Volatile var transformationState: TransformationState = TransformationState.NONE
        private set

    /** Rolling tally of damage, fed by incoming lines and MSDP. */
    val damageTracker = DamageTracker()

    /** Per-session stats parsed from incoming lines. See [SessionStatTracker]. */
    val sessionStatTracker = SessionStatTracker()

    /** Alert thresholds; each alert fires once per threshold crossing, not on every poll. */
    @Volatile private var lastHunger: Int? = null
    @Volatile private var lastThirst: Int? = null
    @Volatile private var lastFatiguePct: Int? = null
    private val hungerAlertThreshold = 20
    private val thirstAlertThreshold = 20
    private val fatigueAlertThresholdPct = 90

    /** Last room vnum seen in MSDP, for the mapper diagnostic log. */
    @Volatile private var mapDiagLastVnum: String? = null

    /**
     * Names of channels that should show a popup for this character.
     * Per-character so Goku can pop "Tell" while Vegeta pops "Say" etc.
     */
    var popupChannels: MutableSet<String> = mutableSetOf("Tell")

    /**
     * Names of channels that should fire a system notification when a
     * message arrives. Per-character.
     */
    var notifChannels: MutableSet<String> = mutableSetOf("Tell")

    /** How long a popup stays visible, in seconds. */
    var popupFadeSeconds: Int = 5

    /**
     * Per-session incoming-classifier patterns passed to the channel
     * detector along with the custom channels.
     */
    @Volatile var incomingPatterns: Map<String, String> = emptyMap()

    /**
     * Per-character list of user-defined custom channels.
     * See [CustomChannel] + [ChannelStore].
     */
    val customChannels: MutableList<CustomChannel> =
        Collections.synchronizedList(mutableListOf<CustomChannel>())

    /**
     * When on, a trailing line that looks like the server prompt is held
     * back from the emulator and kept as [currentPrompt] instead.
     *
     * Persisted per character as `gag_prompt_<name>_<suffix>`.
     */
    var gagPrompt: Boolean = false

    /** Latest held-back trailing prompt text, or "" when none was held back. */
    var currentPrompt: String = ""

    /** Optional per-session UI features that default to off. */
    var enabledFeatures: Set<GameFeature> = mutableSetOf()

    // ── Auto DBL Wish ─────────────────────────────────────────────
    /**
     * Wish to make automatically when `HAS_ALL_DRAGONBALLS` reads 1.
     * [DragonballWish.DISABLED] (the default) turns the feature off.
     * Persisted per session as `dball_wish_<name>_<suffix>`.
     */
    var autoWishSelection: DragonballWish = DragonballWish.DISABLED

    // ── Auto Buff (learned-skill auto-focus) ──────────────────────
    /** Toggle for the auto-focus feature. Persisted via prefs. */
    var autoBuffEnabled: Boolean = false

    /**
     * The set of skill names to auto-focus (e.g. "vision", "pride").
     * New entries from the BUFF_MASTERY MSDP variable are added
     * automatically; persisted per character.
     */
    val autoBuffSkills: MutableSet<String> =
        Collections.synchronizedSet(mutableSetOf<String>())

    /** Last complete BUFF_MASTERY snapshot from MSDP. */
    val knownBuffSkills: MutableSet<String> =
        Collections.synchronizedSet(mutableSetOf<String>())

    /**
     * Skills confirmed-learned, from server learn lines ("You have
     * learned X" / "You learn X") and from the LEARNED_SKILLS MSDP
     * variable, which replaces the whole set on each push.
     */
    val learnedSkills: MutableSet<String> =
        Collections.synchronizedSet(mutableSetOf<String>())

    @Volatile private var autoBuffFuture: ScheduledFuture<*>? = null

    /**
     * Per-skill cooldown so we don't spam the same focus skill on every
     * tick before the MSDP AFFECTS list updates.
     * Keyed by skill name (case-preserved, as the user typed it).
     */
    private val recentlySentBuffs = ConcurrentHashMap<String, Long>()
    private val AUTO_BUFF_PER_SKILL_COOLDOWN_MS = 30_000L

    /**
     * FIFO queue of buff skills missing from AFFECTS. Processed by
     * [runAutoBuffCheck] with a 3s global cooldown.
     */
    private val buffQueue = Collections.synchronizedList(mutableListOf<String>())
    @Volatile private var lastBuffSendTime = 0L
    /** AFFECTS is not re-scanned until this time (6 seconds after queueing). */
    @Volatile private var nextCheckAllowedTime = 0L

    /** Last time a wish was actually sent, for debounce. */
    @Volatile private var lastWishSentTime = 0L
    @Volatile private var autoWishFuture: ScheduledFuture<*>? = null

    /** The current MSDP snapshot for this session. ConcurrentHashMap so
     *  triggers/UI reading from other threads never see a torn view. */
    val msdp: MutableMap<String, String> = ConcurrentHashMap()

    /** Per-channel log of server text for this session (keyed by channel name).
     *  Each entry is a timestamp-prefixed line "HH:mm message". */
    val channelLogs: MutableMap<String, MutableList<String>> =
        ConcurrentHashMap()

    /** Most entries a channel log keeps; the desktop's channel lists keep as many. */
    val channelLogCap = 300

    /**
     * Per-channel count of lines the user has seen. The unread count of a
     * channel notification is measured against it; your own messages
     * mark the channel as seen.
     */
    val channelSeen: MutableMap<String, Int> =
        ConcurrentHashMap()

    /**
     * Live session variables: synced from ScriptData.variables on load/reload.
     * Thread-safe so scriptExecutor triggers can write while UI reads.
     */
    val sessionVars = ConcurrentHashMap<String, String>()

    /** Ring buffer of the most recent non-blank, ANSI-stripped lines. */
    val recentTerminalLines = ArrayDeque<String>()
    private val MAX_RECENT_LINES = 20

    /** Currently selected Tell partner, or null when none is selected. */
    @Volatile var tellSelectedPartner: String? = null

    /** Per-partner draft text shown in the DM panel (separate from main input). */
    val tellDrafts: MutableMap<String, String> =
        ConcurrentHashMap()

    /**
     * Per-session set of DM partners the user has explicitly removed
     * from the strip. When a new Tell from or to someone in this set
     * arrives, they are removed from the set and put back at the front
     * of [tellPartners].
     */
    val tellHiddenPartners: MutableSet<String> =
        Collections.synchronizedSet(mutableSetOf<String>())

    /**
     * Per-session ordered list of Tell partners — most-recently-seen
     * first, capped at 8. Updated by the Tell-line handler in
     * [handleTextSideEffects] as messages arrive.
     */
    val tellPartners: MutableList<String> =
        Collections.synchronizedList(mutableListOf<String>())

    /** Per-partner read-counter — mirrors channelSeen for Tell sub-threads. */
    val tellSeenByPartner: MutableMap<String, Int> =
        ConcurrentHashMap()

    /** Per-session command history (most-recent first). Up/Down arrows page through
     *  this list. */
    private val commandHistory = ArrayDeque<String>()
    private var historyIndex = -1   // -1 = not browsing history
    private var historyPrefix = ""  // what the user had typed before pressing Up
    private val MAX_HISTORY = 100

    /** Panel position in the grid (index, -1 = not yet assigned). */
    var sessionIndex = -1

    // ── UI attach/detach ──────────────────────────────────────────────────
    // The session stays connected even when no UI is attached.
    // detach() bumps [currentEpoch] and the script engine's epoch.
    @Volatile internal var isActive = true
    @Volatile private var sessionEpoch: Long = 0L

    val currentEpoch: Long get() = sessionEpoch

    // ── Reconnect logic ───────────────────────────────────────────────────
    private val MAX_RECONNECT_ATTEMPTS = 12
    @Volatile private var reconnectScheduled = false
    private var nextReconnectTimeMs = 0L      // when the next reconnect attempt will fire
    @Volatile private var reconnectFuture: ScheduledFuture<*>? = null
    @Volatile private var reconnectTickerFuture: ScheduledFuture<*>? = null
    private var reconnectAttempt = 0

    // ── Recording ─────────────────────────────────────────────────────────────
    @Volatile var recordingActive = false
    val recordingBuffer: MutableList<String> = Collections.synchronizedList(mutableListOf<String>())

    // ── Plugins ───────────────────────────────────────────────────────────────
    var pluginDir: File? = null

    /** Folder the Lua plugins were last loaded from. */
    @Volatile private var pluginFolder: File? = null

    /** Parsed Lua plugins from the current plugin folder. */
    @Volatile var luaPlugins: List<LuaPluginStore.LoadedPlugin> = emptyList()

    /**
     * Per-session pending-tail buffer. Holds a trailing partial line that
     * was held back from the emulator — either an open ANSI/OSC escape
     * or a trailing mid-word fragment. Prepended to the next frame before
     * further processing. Cleared on disconnect so no stale state carries
     * across reconnects.
     */
    private val pendingTail = StringBuilder()

    // ── Callbacks to the UI ───────────────────────────────────────────────────

    /**
     * Current UI listener — may be null while the session is in the
     * background; all callbacks null-check it.
     */
    @Volatile var uiListener: SessionUiListener? = null

    // ── Components ────────────────────────────────────────────────────────────

    val connection: MudConnection = MudConnection(
        host = host,
        port = port,
        handler = mainHandler,
        onConnected = { handleConnected() },
        onDisconnected = { handleDisconnected() },
        onText = { text -> handleText(text) },
        onMsdp = { data -> handleMsdp(data) }
    )

    private val terminalOutput: TerminalOutput = object : TerminalOutput() {
        override fun write(data: ByteArray, offset: Int, count: Int) {
            // Bytes the emulator emits (key input, terminal responses) go
            // straight to the server.
            val slice = data.copyOfRange(offset, offset + count)
            connection.send(slice)
        }
        override fun titleChanged(oldTitle: String?, newTitle: String?) {}
        override fun onCopyTextToClipboard(text: String?) {}
        override fun onPasteTextFromClipboard() {}
        override fun onBell() {}
        override fun onColorsChanged() {}
    }

    /** Splits incoming text into complete lines for [handleTextSideEffects]. */
    private val lineAccumulator = LineAccumulator { line -> handleTextSideEffects(line) }

    private val terminalSessionClient: TerminalSessionClient = object : TerminalSessionClient {
        override fun onTextChanged(changedSession: TerminalSession) {}
        override fun onTitleChanged(changedSession: TerminalSession) {}
        override fun onSessionFinished(finishedSession: TerminalSession) {}
        override fun onCopyTextToClipboard(session: TerminalSession, text: String?) {}
        override fun onPasteTextFromClipboard(session: TerminalSession?) {}
        override fun onBell(session: TerminalSession) {}
        override fun onColorsChanged(session: TerminalSession) {}
        override fun onTerminalCursorStateChange(state: Boolean) {}
        override fun setTerminalShellPid(session: TerminalSession, pid: Int) {}
        override fun getTerminalCursorStyle(): Int? = null
        override fun logError(tag: String?, message: String?) {}
        override fun logWarn(tag: String?, message: String?) {}
        override fun logInfo(tag: String?, message: String?) {}
        override fun logDebug(tag: String?, message: String?) {}
        override fun logVerbose(tag: String?, message: String?) {}
        override fun logStackTraceWithMessage(tag: String?, message: String?, e: Exception?) {}
        override fun logStackTrace(tag: String?, e: Exception?) {}
    }

    /** Emulator — 80×24 start with 5000 transcript rows. */
    val emulator = TerminalEmulator(
        terminalOutput, 80, 24, 1, 1, /*transcriptRows*/ 5_000, terminalSessionClient
    )

    val scriptEngine: ScriptEngine = ScriptEngine(
        sendFn = { cmd -> connection.send(cmd.toByteArray(Charsets.UTF_8)) },
        noteFn   = { text -> mainHandler.post { uiListener?.onNoteReceived(text) } },
        vars = sessionVars,
        msdp  = msdp,
        executor    = scriptExecutor,
        uiHandler = mainHandler,
        onTimerStateChanged = {
            try {
                ScriptStore.save(charName, scriptEngine.data, persistenceKeySuffix())
            } catch (_: Throwable) { }
            uiListener?.onTimerStateChanged()
        }
    )

    // ── Lua scripting engine ──────────────────────────────────────────────────
    /** Lua scripting engine. Shares send/print/msdp with [scriptEngine]. */
    val luaEngine: PluginEngine = run {
        val sharedSendFn: (String) -> Unit =
            { cmd -> connection.send(cmd.toByteArray(Charsets.UTF_8)) }
        val sharedNoteFn: (String) -> Unit =
            { text -> mainHandler.post { uiListener?.onNoteReceived(text) } }

        // Per-character Lua db file.
        val safeKey = "${charName}_${host}_${port}"
            .replace(Regex("[^A-Za-z0-9._-]"), "_")
        val luaDbFile = File(
            (System.getProperty("user.home") ?: ".") + "/.bravitix/luadb",
            "$safeKey.lua"
        )

        // Prefer the Lua 5.4 adapter; fall back to the LuaJ engine if it
        // fails to initialize.
        try {
            check(USE_NATIVE_LUA_54) { "native Lua 5.4 is switched off" }
            Lua54EngineAdapter(
                sendFn = sharedSendFn,
                noteFn = sharedNoteFn,
                msdp = msdp,
                vars = sessionVars,
                executor = scriptExecutor,
                uiHandler = mainHandler,
                dbPersistFile = luaDbFile,
                pluginsDirProvider = { pluginFolder },
                reloadFn = {
                    pluginFolder?.let { reloadLuaPlugins(it) }
                },
                // zScript state blob persisted per character in prefs;
                // the read fn returns the previously stored blob.
                zsPersistFn = { blob ->
                    runCatching {
                        Prefs.get().putString(
                            "zs_state_$safeKey", blob
                        )
                    }
                },
                zsRestoreFn = {
                    runCatching {
                        Prefs.get().getString("zs_state_$safeKey", "")
                    }.getOrNull()
                }
            )
        } catch (e: Throwable) {
            sharedNoteFn("[Lua54] adapter init failed; falling back to LuaJ.  ${e.message}")
            val topFrames = e.stackTrace.take(12).joinToString("\n") { "    at $it" }
            Log.get().log(
                "Lua54",
                "ADAPTER INIT FAILED → LuaJ fallback.  " +
                "${e.javaClass.name}: ${e.message}\n$topFrames"
            )
            ScriptErrorLog.log(
                "engine",
                "Lua54 adapter init FAILED → LuaJ fallback: " +
                "${e.javaClass.simpleName}: ${e.message}"
            )
            LuaEngine(
                sendFn = sharedSendFn,
                noteFn = sharedNoteFn,
                msdp = msdp,
                vars = sessionVars,
                executor = scriptExecutor,
                uiHandler = mainHandler
            )
        }
    }

    init {
        // Route script-engine timers through the Lua engine.
        scriptEngine.luaEngine = luaEngine
    }

    /**
     * Reload Lua plugins from [folder], remember the folder, and replay the
     * current MSDP values to the Lua engine as `msdp.<key>` events.
     */
    fun reloadLuaPlugins(folder: File): List<LuaPluginStore.LoadedPlugin> {
        pluginFolder = folder
        val results = LuaPluginStore.reload(folder, luaEngine)
        luaPlugins = results
        if (msdp.isNotEmpty()) {
            val keys = msdp.keys.toList()
            try {
                scriptExecutor.execute {
                    for (key in keys) {
                        try {
                            luaEngine.raiseEvent("msdp.$key", msdp[key] ?: "")
                        } catch (_: Throwable) { }
                    }
                }
            } catch (_: RejectedExecutionException) { }
        }
        return results
    }

    /** Suffix for per-character settings keys: `<host>_<port>`. */
    fun persistenceKeySuffix(): String =
        "${host}_${port}"

    fun isFeatureEnabled(feature: GameFeature): Boolean = feature in enabledFeatures

    // ── Connection helpers ────────────────────────────────────────────────────

    /**
     * True when [line], stripped of ANSI, starts like the server's status
     * prompt: `[Pl:` / `[Hp:` or their upper-case forms.
     */
    private fun looksLikePrompt(line: String): Boolean {
        // Stripping ANSI first lets a coloured prompt such as ESC[1m[Hp: still match.
        val stripped = AnsiStripper.stripAndScrub(line).trim()
        if (stripped.isEmpty()) return false
        return stripped.startsWith("[Pl:") ||
               stripped.startsWith("[Hp:") ||
               stripped.startsWith("[PL:") ||
               stripped.startsWith("[HP:")
    }

    /**
     * Called for every incoming chunk from the MUD (may be partial lines).
     * Feeds the terminal emulator, notifies the UI, then hands the complete
     * lines to [lineAccumulator].
     */
    private fun handleText(rawText: String) {
        // Prepend any pending tail carried over from the previous frame.
        val text = if (pendingTail.isEmpty()) rawText else {
            val joined = pendingTail.toString() + rawText
            pendingTail.clear()
            joined
        }

        // Split out the LAST line (may or may not end with \r\n). Everything
        // before it is complete content.
        val parts = text.split("\r\n", "\n")
        // split always returns at least one element, so tail is "" when the text ends in a
        // newline; in that case nothing is held back and the whole text passes through.
        val tail = if (parts.isNotEmpty()) parts.last() else ""
        // Lines are rejoined with a bare "\n"; CRLF is restored later by the normalisation step
        // before the emulator append.
        val textWithoutLastLine = if (parts.size > 1)
            parts.dropLast(1).joinToString("\n") + "\n"
        else ""

        // The trailing line is held back when:
        //   1. it looks like the prompt and gagPrompt is on — it becomes
        //      [currentPrompt];
        //   2. it ends inside an open ANSI/OSC escape, or it reads like a
        //      prose fragment cut mid-word (multi-word, not ASCII art,
        //      ending in a lowercase letter, digit or comma) — it is
        //      carried over in [pendingTail] to the next frame.
        // Otherwise the whole text goes through unchanged.
        val tailLooksPrompt = tail.isNotEmpty() && looksLikePrompt(tail)
        val tailMidEscape   = tail.isNotEmpty() && endsMidEscape(tail)
        val tailVisible     = AnsiStripper.strip(tail).trimEnd()
        val tailLastVisible = tailVisible.lastOrNull()
        // Example: "You see a tall tree and" (at least 8 visible chars, has a space, ends
        // lowercase) is deferred, while "Exits: N S" or a one-word fragment is emitted
        // immediately.
        val tailMidWord = tail.isNotEmpty() && !tailLooksPrompt && !tailMidEscape &&
            tailVisible.length >= 8 &&
            tailVisible.contains(' ') &&
            !looksLikeAsciiArt(tailVisible) &&
            tailLastVisible != null &&
            ((tailLastVisible.isLowerCase() && tailLastVisible.isLetter()) ||
                tailLastVisible.isDigit() || tailLastVisible == ',')

        val emitToEmulator: String
        when {
            // Gagged prompts take priority over the mid-escape and mid-word checks, so a prompt is
            // never carried into pendingTail.
            gagPrompt && tailLooksPrompt -> {
                currentPrompt = tail
                emitToEmulator = textWithoutLastLine
            }
            // An empty tail lands here and clears currentPrompt, so a frame ending in a newline
            // drops any previously held prompt.
            !tailMidEscape && !tailMidWord -> {
                currentPrompt = ""
                emitToEmulator = text
            }
            else -> {
                // Defer only the trailing partial line; the next frame is
                // appended after it via the prepend-tail step above.
                pendingTail.append(tail)
                currentPrompt = ""
                emitToEmulator = textWithoutLastLine
            }
        }

        // Optionally collapse a blank line directly before a prompt line.
        // The lookahead `(?=(?:\x1b\[[0-9;]*m)*\[(?:Pl|Hp|PL|HP):)` limits
        // the collapse to the run that precedes a prompt, not paragraph
        // breaks elsewhere.
        val prefs = Prefs.get()
        val collapseEnabled = prefs.getBoolean("pref_collapse_blanks", false)
        val emitWithCollapse = if (!collapseEnabled) {
            emitToEmulator
        } else {
            // Two line breaks followed only by SGR colour codes and a prompt marker collapse to
            // one CRLF; blank lines elsewhere are kept.
            Regex("(\\r?\\n){2}(?=(?:\\u001B\\[[0-9;]*m)*\\[(?:Pl|Hp|PL|HP):)")
                .replace(emitToEmulator, "\r\n")
        }

        // Normalize line endings to CRLF, then word-wrap to the emulator width.
        val normalized = emitWithCollapse.replace("\r\n", "\n").replace("\n", "\r\n")
        val wrapped = wrapTextWordAware(normalized, emulator.mColumns)
        val slice = wrapped.toByteArray(Charsets.UTF_8)
        try {
            // Appends are queued on the single script thread so they stay in arrival order; the
            // lock also excludes any other thread that appends to or reads the emulator.
            scriptExecutor.execute { synchronized(emulatorLock) { emulator.append(slice, slice.size) } }
        } catch (_: RejectedExecutionException) {
            Log.get().log("Session[${charName}]", "Script executor rejected task (queue full?)")
        }

        // onPromptUpdated is called on the caller's thread, while onLine is posted to the main
        // handler.
        if (uiListener != null) {
            uiListener?.onPromptUpdated(currentPrompt)
            if (emitToEmulator.isNotEmpty()) {
                val posted = mainHandler.post { uiListener?.onLine(emitWithCollapse) }
                if (!posted) {
                    Log.get().log("Session[${charName}]", "Handler post failed (queue full?)")
                }
            }
        }

        // Lines held back in pendingTail reach the accumulator with the next frame.
        try {
            // Must match the emulator decision above: a deferred tail is withheld from both, and
            // reaches the accumulator once the next frame completes it.
            val accumulatorInput = if (!tailMidEscape && !tailMidWord) text else textWithoutLastLine
            lineAccumulator.append(accumulatorInput)
        } catch (e: Exception) {
            Log.get().log("Session[${charName}]", "lineAccumulator inline append failed: ${e.message}")
        }
    }

    /**
     * True when [text] ends inside an unterminated ANSI CSI / OSC escape
     * sequence. Cheap state machine; we only care whether the LAST byte
     * leaves us mid-escape. Catches frames that land mid `ESC[…`,
     * `ESC]…`, or after `ESC` alone, so the trailing partial line can be
     * deferred to the next frame.
     */
    private fun endsMidEscape(text: String): Boolean {
        // States: 0 = NORMAL, 1 = ESC seen, 2 = CSI (waiting for final byte
        // 0x40–0x7E), 3 = OSC (waiting for BEL or ESC), 4 = OSC ESC (just
        // saw an ESC inside the OSC body).
        var state = 0
        var i = 0
        while (i < text.length) {
            val ch = text[i]
            val code = ch.code
            when (state) {
                0 -> {
                    // Any ESC in normal text starts an escape; bytes in states other than 0 are
                    // part of a sequence.
                    if (code == 0x1B) state = 1
                }
                1 -> {
                    state = when (ch) {
                        '[' -> 2          // CSI
                        ']' -> 3          // OSC
                        else -> 0         // single-char escape — back to NORMAL
                    }
                }
                2 -> {
                    // CSI ends at a final byte (0x40–0x7E).
                    if (code in 0x40..0x7E) state = 0
                }
                3 -> {
                    state = when (code) {
                        0x07 -> 0                                 // BEL = ESC]…BEL → OSC done
                        // ESC inside OSC is treated as the start of the ST terminator ESC \.
                        0x1B -> 4                                 // possible start of ESC\\
                        else -> 3                                 // still inside OSC body
                    }
                }
                4 -> {
                    // Any byte after the inner ESC ends the OSC.
                    state = 0
                }
            }
            i++
        }
        // Any non-zero state means the last byte left an open sequence, e.g. text ending in a lone
        // ESC returns true.
        return state != 0
    }

    /**
     * Side effects for one complete line (no trailing newline): triggers,
     * the recent-line buffer, learned skills, transformation detection,
     * trackers, and channel routing with its notifications.
     */
    private fun handleTextSideEffects(line: String) {
        // Triggers run on the raw line including ANSI, and are queued before the blank-line return
        // so blank lines still reach them.
        try { scriptExecutor.execute { scriptEngine.runTriggers(line) } }
        catch (_: RejectedExecutionException) { /* shutting down */ }
        val stripped = AnsiStripper.stripAndScrub(line).trim()
        if (stripped.isEmpty()) return
        synchronized(recentTerminalLines) {
            recentTerminalLines.addLast(stripped)
            // Keeps at most MAX_RECENT_LINES (20) entries, dropping the oldest.
            while (recentTerminalLines.size > MAX_RECENT_LINES)
                recentTerminalLines.removeFirst()
        }
        // Detect "You have learned X" / "You learn X" messages and add to learnedSkills.
        if (stripped.startsWith("You have learned", ignoreCase = true) ||
            stripped.startsWith("You learn", ignoreCase = true)) {
            synchronized(learnedSkills) {
                // Stores the skill's name, the text after "learn"/"learned" less a final period;
                // a later LEARNED_SKILLS push replaces these entries.
                learnedSkills.add(stripped.replace(Regex("(?i)^You (have )?learn(ed)?\\s*"), "").trimEnd('.', '!', ' '))
            }
        }
        detectTransformation(stripped)
        // ── Damage tracker: scan for combat lines ─────────────────────────────
        damageTracker.ingest(stripped)

        // ── Per-session stats ─────────────────────────────────────────────────
        sessionStatTracker.ingest(stripped)

        // Snapshot the current custom channels and resolve which channel
        // log this line belongs to.
        val customSnapshot = synchronized(customChannels) { customChannels.toList() }
        // Lines not matched to any channel end processing here, after triggers and trackers have
        // already run. The default channels are routed only while DEFAULT_CHANNELS is on.
        val ch = ChannelDetector.detectWithCustom(stripped, customSnapshot, incomingPatterns,
            isFeatureEnabled(GameFeature.DEFAULT_CHANNELS))
            ?: return

        // Tell side-effects: keep the speaker in the DM strip. A hidden
        // partner is unhidden, and the partner always moves to the front
        // of [tellPartners].
        if (ch == "Tell") {
            val partner = TellPartner.extract(stripped)
            if (partner != null) {
                // Both branches move the partner to the front and trim the list to 8; the hidden
                // branch also drops the name from tellHiddenPartners so it shows again.
                if (tellHiddenPartners.contains(partner)) {
                    // Unhide + front.
                    tellHiddenPartners.remove(partner)
                    synchronized(tellPartners) {
                        tellPartners.remove(partner)
                        tellPartners.add(0, partner)
                        // Trimming from the end drops the least recently seen partners past 8.
                        while (tellPartners.size > 8) tellPartners.removeAt(tellPartners.size - 1)
                    }
                } else {
                    // Surface to the front (most-recent first).
                    synchronized(tellPartners) {
                        tellPartners.remove(partner)
                        tellPartners.add(0, partner)
                        while (tellPartners.size > 8) tellPartners.removeAt(tellPartners.size - 1)
                    }
                }
            }
        }

        val now = Calendar.getInstance()
        val ts = String.format(
            Locale.ROOT, "%02d:%02d",
            now.get(Calendar.HOUR_OF_DAY),
            now.get(Calendar.MINUTE)
        )
        val entry = "$ts $stripped"
        // Only channels pre-registered in loadSettings have a log; a detected name with no list is
        // dropped here without a UI event or notification.
        val logs = channelLogs[ch] ?: return
        val newSize: Int
        synchronized(logs) {
            logs.add(entry)
            // Capped at channelLogCap entries; dropping the oldest shifts the seen count down with
            // it, so the unseen count keeps growing past the cap.
            if (logs.size > channelLogCap) {
                logs.removeAt(0)
                channelSeen.computeIfPresent(ch) { _, seen -> (seen - 1).coerceAtLeast(0) }
            }
            newSize = logs.size
        }

        // Your own messages count as seen.
        if (isOwnChannelMessage(stripped)) {
            // Marking the channel seen at newSize makes the unread count restart from the user's
            // own message.
            channelSeen[ch] = newSize
        }

        mainHandler.post { uiListener?.onChannelMessage(ch, entry) }

        // System notification for opted-in channels, except for your own
        // messages echoed back by the MUD.
        if (ch in notifChannels && !isOwnChannelMessage(stripped)) {
            // Pull display name from MSDP if available, otherwise fall back to charName.
            val msdpName = msdp["CHARACTER_NAME"]
            val charDisplayName = if (!msdpName.isNullOrEmpty()) msdpName else charName
            // Count = how many lines have arrived beyond what's already been seen.
            val unseen = (newSize - (channelSeen[ch] ?: 0)).coerceAtLeast(1)
            mainHandler.post {
                Notifications.get().sendChannelNotification(
                    sessionIndex, charDisplayName, ch, stripped, unseen
                )
            }
        }
    }

    /**
     * Returns true if [stripped] is a message YOU sent. We recognize these
     * shapes:
     *  - `You say`, `You tell`, `You shout`, etc. — "You ..." prefix
     *  - `[Channel: CharName] ...` — MUD's channel format where CharName is YOU
     *  - `[Channel] CharName: ...` and `[Channel:<emote>:] CharName ...`
     *  - Any line that STARTS with your character name followed by a space
     */
    fun isOwnChannelMessage(stripped: String): Boolean {
        if (stripped.isEmpty()) return false
        // "You say", "You tell", "You shout", etc.
        if (stripped.startsWith("You ", ignoreCase = true)) return true
        // Resolve my character name — prefer MSDP CHARACTER_NAME, fall back
        // to charName.
        val msdpName = msdp["CHARACTER_NAME"]
        val me = if (!msdpName.isNullOrEmpty()) msdpName else charName
        if (me.isBlank()) return false

        // [Channel: CharName] token format.
        if (stripped.startsWith("[")) {
            val firstClose = stripped.indexOf(']')
            if (firstClose > 0) {
                val tag = stripped.substring(0, firstClose + 1)
                // Matches "[Ooc: Goku] ..." when "Goku" is the current name, ignoring case.
                if (tag.contains(": $me]", ignoreCase = true)) return true
                // Tag without a speaker: the body may start with `CharName:`.
                val tagHasColonSpeaker = tag.contains(":")
                if (!tagHasColonSpeaker) {
                    val body = stripped.substring(firstClose + 1).trimStart()
                    if (body.startsWith("$me:", ignoreCase = true)) return true
                }
            }
            // Emote variant: `...:] CharName emotes something.`
            val emoteIdx = stripped.indexOf(":]")
            // Only ":]" within the first 31 characters counts, so a ":]" far inside the message
            // body is not read as an emote tag.
            if (emoteIdx in 1..31) {
                val afterEmote = stripped.substring(emoteIdx + 2).trimStart()
                if (afterEmote.startsWith("$me ", ignoreCase = true)) return true
            }
        }

        // Fallback: any line starting with your character name followed by a
        // space, e.g. "Vegeta says to you, ...".
        return stripped.startsWith("$me ", ignoreCase = true)
    }

    private fun detectTransformation(line: String) {
        // An empty RACE, before MSDP reports it, is treated like a halfbreed so detection still
        // runs; any other known race skips it.
        val race = (msdp["RACE"] ?: "").lowercase(Locale.ROOT)
        val isHalfbreed = race.contains("halfbreed")
            || race.contains("half-saiyan")
            || race.contains("half saiyan")
        if (race.isNotEmpty() && !isHalfbreed) return

        val prev = transformationState
        val lower = line.lowercase(Locale.ROOT)
        val ssj2 = "hard spikes of golden hair" in lower ||
            "electrical energy crackles around your form" in lower
        val ssj1 = "flaming with a golden aura" in lower
        val revert = "power down and revert from your form" in lower
        // SSJ2 text wins over SSJ1 when both appear in one line; unmatched lines keep the previous
        // state.
        val next = when {
            ssj2 -> TransformationState.SSJ2
            ssj1 -> TransformationState.SSJ1
            revert -> TransformationState.NONE
            else -> prev
        }
        // The UI is only notified on an actual state change.
        if (next != prev) {
            transformationState = next
            mainHandler.post { uiListener?.onTransformationChanged(next) }
        }
    }

    private fun handleMsdp(data: Map<String, String>) {
        // Ask the server to report every variable it says it can report.
        data["REPORTABLE_VARIABLES"]?.let { vars ->
            if (vars.isNotEmpty()) connection.requestMsdpVariables(vars)
        }
        // Stored before events are raised, so handlers reading msdp see the new values; values
        // read inside the task may already be newer than this push.
        msdp.putAll(data)
        // Raise `msdp.<key>` Lua events for the updated keys on the script executor.
        if (data.isNotEmpty()) {
            val snapshot = data.keys.toList()
            try {
                scriptExecutor.execute {
                    snapshot.forEach { k ->
                        val v = msdp[k] ?: ""
                        luaEngine.raiseEvent("msdp.$k", v)
                    }
                }
            } catch (_: RejectedExecutionException) { }
        }
        // Mapper diagnostic: log room updates, tagging vnum changes.
        val anyRoomField = data["ROOM_VNUM"] != null
            || data["ROOM_NAME"] != null
            || data["AREA_NAME"] != null
        if (anyRoomField) {
            val roomVnumNow = data["ROOM_VNUM"] ?: msdp["ROOM_VNUM"] ?: "?"
            val roomNameNow = data["ROOM_NAME"] ?: msdp["ROOM_NAME"] ?: "?"
            val areaNameNow = data["AREA_NAME"] ?: msdp["AREA_NAME"] ?: "?"
            // Compared with the last vnum logged, not the msdp map, because putAll above has
            // already overwritten ROOM_VNUM.
            val isVnumChange = data["ROOM_VNUM"] != null && data["ROOM_VNUM"] != mapDiagLastVnum
            val tag = if (isVnumChange) "ROOM-CHANGE" else "ROOM-MSDP"
            Log.get().log(
                "Mapper[${charName}]",
                "$tag vnum=$roomVnumNow  name=\"$roomNameNow\"  area=\"$areaNameNow\""
            )
            if (data["ROOM_VNUM"] != null) mapDiagLastVnum = data["ROOM_VNUM"]
        }
        // Auto Buff: maintain the known + auto-buff sets from
        // BUFF_MASTERY. A blank value means no skills.
        data["BUFF_MASTERY"]?.let { raw ->
            val fresh = if (raw.isBlank()) emptySet()
                        else raw.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()
            // New skills are auto-selected, except the excluded ones.
            val newSkills = fresh - knownBuffSkills
            // Compared in lower case; these skills are only kept out of the automatic add, and the
            // user can still select them.
            val doNotAutoAdd = setOf("kenjutsu", "iron will")
            newSkills.forEach { sk ->
                if (sk.lowercase(Locale.ROOT) !in doNotAutoAdd) autoBuffSkills.add(sk)
            }
            // knownBuffSkills is replaced only after the diff, so a skill the user removed from
            // autoBuffSkills is not re-added unless it vanishes from BUFF_MASTERY and comes back.
            knownBuffSkills.clear()
            knownBuffSkills.addAll(fresh)
        }

        // Sync confirmed-learned skills from server push.
        data["LEARNED_SKILLS"]?.let { raw ->
            val fresh = if (raw.isBlank()) emptySet()
                        else raw.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()
            // LEARNED_SKILLS replaces the whole set, including lines added from "You learn"
            // messages; a blank value empties it.
            synchronized(learnedSkills) {
                learnedSkills.clear()
                learnedSkills.addAll(fresh)
            }
        }

        // ── Auto DBL Wish: react to HAS_ALL_DRAGONBALLS ───────────
        // On "1" while DRAGONBALL_AUTO_WISH is on, send the selected wish at most once every 5 seconds;
        // any other value resets the debounce timestamp.
        data["HAS_ALL_DRAGONBALLS"]?.let { raw ->
            if (raw == "1") {
                val isDisabledSel = autoWishSelection == DragonballWish.DISABLED
                if (!isDisabledSel && isFeatureEnabled(GameFeature.DRAGONBALL_AUTO_WISH)) {
                    val wishNow = System.currentTimeMillis()
                    // Shares lastWishSentTime with runAutoWishCheck, so the MSDP push and the 10 s
                    // timer together send at most one wish per 5 s.
                    if (wishNow - lastWishSentTime >= 5_000L) {
                        connection.send("wish ${autoWishSelection.command}\r\n".toByteArray(Charsets.UTF_8))
                        lastWishSentTime = wishNow
                    }
                }
            } else {
                // Any value other than "1" resets the debounce, so the next "1" sends immediately.
                lastWishSentTime = 0L
            }
        }

        checkMsdpAlerts()
        damageTracker.ingestMsdp(msdp)
        uiListener?.onMsdp(data)
    }

    /** Fires at most one alert per threshold crossing (not every tick). */
    private fun checkMsdpAlerts() {
        val hungerNow = msdp["HUNGER"]?.toIntOrNull()
        if (hungerNow != null) {
            val prev = lastHunger
            // Fires only on a downward crossing from 20 or above to below 20; the first reading
            // after start only seeds lastHunger and never alerts.
            if (prev != null && prev >= hungerAlertThreshold && hungerNow < hungerAlertThreshold) {
                mainHandler.post {
                    Notifications.get().sendAlertNotification(
                        sessionIndex, charName, "Hunger Low", "Hunger is $hungerNow. Eat soon."
                    )
                }
            }
            lastHunger = hungerNow
        }
        val thirstNow = msdp["THIRST"]?.toIntOrNull()
        if (thirstNow != null) {
            val prev = lastThirst
            if (prev != null && prev >= thirstAlertThreshold && thirstNow < thirstAlertThreshold) {
                mainHandler.post {
                    Notifications.get().sendAlertNotification(
                        sessionIndex, charName, "Thirst Low", "Thirst is $thirstNow. Drink soon."
                    )
                }
            }
            lastThirst = thirstNow
        }
        val fatigueNow = msdp["FATIGUE"]?.toIntOrNull()
        val fatigueMax = msdp["FATIGUE_MAX"]?.toIntOrNull()
        if (fatigueNow != null && fatigueMax != null && fatigueMax > 0) {
            // Integer percentage, e.g. FATIGUE 45 of FATIGUE_MAX 50 gives 90 and triggers when the
            // previous reading was under 90; FATIGUE_MAX 0 or missing skips the check.
            val pct = fatigueNow * 100 / fatigueMax
            val prev = lastFatiguePct
            if (prev != null && prev < fatigueAlertThresholdPct && pct >= fatigueAlertThresholdPct) {
                mainHandler.post {
                    Notifications.get().sendAlertNotification(
                        sessionIndex, charName, "Fatigue Critical", "Fatigue is $pct%."
                    )
                }
            }
            lastFatiguePct = pct
        }
    }

    /**
     * Word-aware wrap for the TerminalEmulator. Splits on `\r\n` only and
     * measures visible width with ANSI stripped ([AnsiStripper.strip]).
     *
     * Lines longer than [maxCols] are wrapped at word boundaries, with
     * escape sequences passed through; a single word longer than
     * [maxCols] is hard-split. Lines containing box-drawing or higher
     * characters, lines that look like ASCII art, and lines indented by
     * 8+ spaces are left unchanged.
     */
    private fun wrapTextWordAware(text: String, maxCols: Int): String {
        // A zero or negative column count would loop forever in the wrapper, so text passes
        // through unwrapped.
        if (maxCols < 1) return text
        val eol = "\r\n"
        return text.split(eol).joinToString(eol) { line ->
            val stripped = AnsiStripper.strip(line)
            // Code points at or above U+2500 (box drawing and beyond) mark map or art lines that
            // must not be reflowed.
            val hasArt = stripped.any { it.code >= 0x2500 }
            val indent = stripped.takeWhile { it == ' ' }.length
            if (stripped.length <= maxCols || hasArt || looksLikeAsciiArt(stripped) || indent >= 8) line
            else wrapLineWordAware(line, maxCols)
        }
    }

    /** True if [stripped] looks like ASCII art: 3+ separate 2+ space runs. */
    private fun looksLikeAsciiArt(stripped: String): Boolean {
        var runs = 0
        var i = 0
        val n = stripped.length
        while (i < n) {
            // Example: "A  B  C  D" has three double-space runs and counts as art; "A  B" does
            // not.
            if (stripped[i] == ' ' && i + 1 < n && stripped[i + 1] == ' ') {
                runs++
                if (runs >= 3) return true
                // Skips the whole run so a long gap counts once.
                while (i < n && stripped[i] == ' ') i++
            } else i++
        }
        return false
    }

    private fun wrapLineWordAware(line: String, maxCols: Int): String {
        val out = StringBuilder()
        var col = 0
        val word = StringBuilder()
        var wordCol = 0

        fun flushWord() {
            if (word.isEmpty()) return
            // A word is moved to a new line only if something is already on this one; a word at
            // column 0 is never preceded by a blank line.
            if (col > 0 && col + wordCol > maxCols) { out.append("\r\n"); col = 0 }
            out.append(word); col += wordCol; word.clear(); wordCol = 0
        }

        // Escape sequences stay attached to the surrounding word and don't
        // count toward the visible width.
        // States: 0 = NORMAL, 1 = ESC, 2 = CSI, 3 = OSC, 4 = OSC ESC.
        var i = 0
        val n = line.length
        var state = 0
        while (i < n) {
            val c = line[i]
            val code = c.code
            when (state) {
                0 -> {
                    // Escape bytes go into the current word without counting toward wordCol, so
                    // colour codes never force a wrap.
                    if (code == 0x1B) {                          // ESC
                        word.append(c)
                        state = 1
                    } else if (c == ' ') {
                        flushWord()
                        // Spaces past maxCols are dropped, so a wrap never begins a line with a
                        // space.
                        if (col < maxCols) { out.append(' '); col++ }     // mid-line single space
                    } else { word.append(c); wordCol++; if (wordCol >= maxCols) { if (col > 0) { out.append("\r\n"); col = 0 }; out.append(word); col = wordCol; word.clear(); wordCol = 0 } }
                }
                1 -> {
                    word.append(c)
                    state = when (c) {
                        '[' -> 2
                        ']' -> 3
                        else -> 0
                    }
                }
                2 -> {
                    word.append(c)
                    if (code in 0x40..0x7E) state = 0
                }
                3 -> {
                    word.append(c)
                    state = when (code) {
                        0x07 -> 0
                        0x1B -> 4
                        else -> 3
                    }
                }
                4 -> {
                    word.append(c)
                    state = 0
                }
            }
            i++
        }
        flushWord()
        return out.toString()
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    /**
     * Tell the session that no UI is currently consuming its events. Bumps
     * [currentEpoch] and the script engine's epoch. The TCP connection
     * stays open.
     */
    fun detach() {
        isActive = false
        // Bumping the epoch lets queued work tied to the old epoch recognise that it is stale.
        sessionEpoch++
        scriptEngine.incrementEpoch()
    }

    /** Re-arm the session after a [detach]. */
    fun attach() {
        isActive = true
    }

    private fun handleConnected() {
        Log.get().log("Session[${charName}]", "Connected callback fired")
        // A successful connect ends any pending retry chain and ticker.
        cancelReconnect()
        // Disable the emulator's auto-wrap; [wrapTextWordAware] already
        // breaks output to the terminal width.
        val nowrap = "\u001b[?7l".toByteArray(Charsets.UTF_8)
        // ESC[?7l turns off the emulator's auto-wrap; it goes through the same executor so it is
        // ordered before text from this connection.
        try { scriptExecutor.execute { synchronized(emulatorLock) { emulator.append(nowrap, nowrap.size) } } }
        catch (_: RejectedExecutionException) {}
        // Send the name after 500 ms and the password after 1 s.
        if (!autoLoginDone && charName.isNotEmpty() && charPassword.isNotEmpty()) {
            // Set before scheduling so a second connected callback does not send credentials
            // twice; each reconnect attempt clears it.
            autoLoginDone = true
            try {
                // Name at 500 ms, password at 1000 ms, both after the connect callback; if the
                // executor is shut down neither is sent.
                scriptExecutor.schedule({ connection.send("$charName\r\n".toByteArray(Charsets.UTF_8)) }, 500,  TimeUnit.MILLISECONDS)
                scriptExecutor.schedule({ connection.send("$charPassword\r\n".toByteArray(Charsets.UTF_8)) }, 1000, TimeUnit.MILLISECONDS)
            } catch (_: RejectedExecutionException) {}
        }
        // Fire the Lua `sysConnectionEvent`.
        try { scriptExecutor.execute { luaEngine.raiseEvent("sysConnectionEvent") } }
        catch (_: RejectedExecutionException) {}
        uiListener?.onConnected()
        Notifications.get().sendConnectionStatusNotification()
    }

    private fun handleDisconnected() {
        Log.get().log("Session[${charName}]", "Disconnected callback fired, userDisconnected=$userDisconnected")
        // Dropped so a fragment from the old link does not prefix the first frame of the next one.
        pendingTail.clear()
        // If the user didn't explicitly disconnect, schedule a reconnect.
        if (!userDisconnected) {
            Log.get().log("Session[${charName}]", "Scheduling reconnect...")
            scheduleReconnect()
        }
        try { scriptExecutor.execute { luaEngine.raiseEvent("sysDisconnectionEvent") } }
        catch (_: RejectedExecutionException) {}
        uiListener?.onDisconnected()
        Notifications.get().sendConnectionStatusNotification()
    }

    /** Reload plugin files from [pluginDir] and rebuild the script engine's plugin list.
     *
     *  The OLD plugins' timers are stopped BEFORE the new list is swapped in,
     *  so no old timer keeps running alongside the new ones.
     *
     *  Seeds sessionVars with each plugin's declared variables; existing
     *  values win. */
    fun loadPlugins() {
        val dir = pluginDir ?: return
        PluginStore.ensureDirectory(dir)
        val fresh = PluginStore.loadFrom(dir)
        // Old timers are stopped while scriptEngine.plugins still holds the old list; swapping
        // first would lose the ids to stop.
        for (p in scriptEngine.plugins) for (t in p.timers) scriptEngine.stopTimer(t.id)
        scriptEngine.plugins = fresh
        // putIfAbsent keeps values already in sessionVars, so a reload never resets a live
        // variable to its declared default.
        for (lp in fresh) for (v in lp.variables) sessionVars.putIfAbsent(v.name, v.value)
        scriptEngine.startPluginTimers()
    }

    // ── Recording ─────────────────────────────────────────────────────────────
    /**
     * Start capturing every line sent through [send]. Resets the buffer.
     */
    fun startRecording() {
        synchronized(recordingBuffer) { recordingBuffer.clear() }
        recordingActive = true
    }

    /**
     * Stop recording and return the captured commands, trimmed of trailing
     * whitespace and CRLFs. Empty entries are dropped.
     */
    fun stopRecording(): List<String> {
        recordingActive = false
        val snapshot: List<String>
        synchronized(recordingBuffer) {
            // Only the text recorded through send() is stored; a line ending in "\r\n" is trimmed
            // back to the bare command.
            snapshot = recordingBuffer.map { it.trimEnd('\r', '\n', ' ', '\t') }
                                      .filter { it.isNotEmpty() }
                                      .toList()
        }
        return snapshot
    }

    /**
     * Send [text] to the MUD as UTF-8, adding it to the recording first
     * while recording is active.
     */
    fun send(text: String) {
        if (recordingActive) {
            // Recording happens before sending, so a send that fails is still captured.
            synchronized(recordingBuffer) { recordingBuffer.add(text) }
        }
        connection.send(text.toByteArray(Charsets.UTF_8))
    }

    var scriptsLoaded = false
    var settingsLoaded = false

    /**
     * First-time scripts load: loads the stored script data into the engine,
     * seeds sessionVars from its variables, and loads the plugins.
     */
    fun loadScripts() {
        if (scriptsLoaded) return
        scriptEngine.data = ScriptStore.load(charName, persistenceKeySuffix())
        // The map is cleared first so variables deleted from stored data don't linger.
        sessionVars.clear()
        for (v in scriptEngine.data.variables) sessionVars[v.name] = v.value
        loadPlugins()
        // Lua plugins load from pluginDir too, after the script plugins, and get a replay of
        // current MSDP values.
        pluginDir?.let { reloadLuaPlugins(it) }
        scriptsLoaded = true
    }

    /** Re-seed sessionVars from the data currently held in scriptEngine. */
    fun syncVarsToEngine() {
        sessionVars.clear()
        for (v in scriptEngine.data.variables) sessionVars[v.name] = v.value
    }

    /** Copy sessionVars back into scriptEngine.data.variables. */
    fun flushVarsToData() {
        // Snapshot first so concurrent trigger writes can't modify the map mid-iteration.
        val snap = sessionVars.toMap()
        scriptEngine.data.variables.clear()
        for ((k, v) in snap) {
            scriptEngine.data.variables.add(Variable(name = k, value = v))
        }
    }

    // ── Auto buff checker ─────────────────────────────────────────────────────

    /**
     * Start the 5-second polling loop that compares the auto-buff list
     * against the server's MSDP AFFECTS list, queues missing skills and
     * sends queued focus commands.
     *
     * Per-skill 30s cooldown via [recentlySentBuffs] so we don't spam a
     * skill that's just been sent but the AFFECTS MSDP hasn't updated
     * yet. Skills the user removed from [autoBuffSkills] are intentionally
     * NOT wiped from [knownBuffSkills] so the auto-add path doesn't re-add
     * them on the next BUFF_MASTERY push.
     */
    fun startAutoBuffChecker() {
        // Idempotent: a second start while running is ignored.
        if (autoBuffFuture != null) return
        autoBuffFuture = scriptExecutor.scheduleAtFixedRate(
            { runAutoBuffCheck() },
            5, 5, TimeUnit.SECONDS
        )
    }

    fun stopAutoBuffChecker() {
        autoBuffFuture?.cancel(false)
        autoBuffFuture = null
        // Clearing the queue and timers means a restart re-scans AFFECTS on its first tick instead
        // of sending stale entries.
        buffQueue.clear()
        lastBuffSendTime = 0L
        nextCheckAllowedTime = 0L
    }

    // ── Auto Wish checker ──────────────────────────────────────────

    /**
     * Start the timer (5 s initial delay, then every 10 s) that fires
     * `wish <command>` while HAS_ALL_DRAGONBALLS reads 1, at most once
     * every 5 seconds. Ticks do nothing while [autoWishSelection] is
     * [DragonballWish.DISABLED]; it runs only while DRAGONBALL_AUTO_WISH is on.
     */
    fun startAutoWishChecker() {
        if (autoWishFuture != null) return
        autoWishFuture = scriptExecutor.scheduleAtFixedRate(
            { runAutoWishCheck() },
            5, 10, TimeUnit.SECONDS
        )
    }

    fun stopAutoWishChecker() {
        autoWishFuture?.cancel(false)
        autoWishFuture = null
        lastWishSentTime = 0L
    }

    private fun runAutoBuffCheck() {
        if (!autoBuffEnabled || connection.isDisconnected()) return
        val now = System.currentTimeMillis()

        // AFFECTS is re-scanned at most every 6 seconds after queueing.
        if (now >= nextCheckAllowedTime) {
            // Build the set of currently-active affect tokens from MSDP AFFECTS.
            val raw = msdp["AFFECTS"] ?: ""
            // AFFECTS is split on commas or newlines and compared in lower case, so "Vision" in
            // the skill list matches "vision" in AFFECTS.
            val active = raw.split(Regex("[,\n]+")).map { it.trim().lowercase(Locale.ROOT) }.filter { it.isNotEmpty() }.toSet()

            // Queue every missing skill (not already queued, not recently sent).
            synchronized(autoBuffSkills) {
                for (skill in autoBuffSkills) {
                    val match = skill.lowercase(Locale.ROOT)
                    // Keyed by the skill name as stored, so the cooldown is case-sensitive even
                    // though the AFFECTS match is not.
                    val lastSent = recentlySentBuffs[skill] ?: 0L
                    val recentlySent = (now - lastSent) < AUTO_BUFF_PER_SKILL_COOLDOWN_MS
                    if (match !in active && !buffQueue.contains(skill) && !recentlySent) buffQueue.add(skill)
                }
            }

            // Example: queueing at t=10 s blocks re-scans until 16 s; with 3 s pacing, two queued
            // skills go out at 10 s and 15 s (ticks are 5 s apart).
            if (buffQueue.isNotEmpty()) nextCheckAllowedTime = now + 6_000
        }

        // Send the first queued buff, pacing subsequent ones at 3s.
        if (buffQueue.isNotEmpty() && (now - lastBuffSendTime) >= 3_000) {
            val skill = buffQueue.removeAt(0)
            // Quote the skill name in case it has several words.
            connection.send("focus '$skill'\r\n".toByteArray(Charsets.UTF_8))
            lastBuffSendTime = now
            recentlySentBuffs[skill] = now
        }
    }

    private fun runAutoWishCheck() {
        if (autoWishSelection == DragonballWish.DISABLED || connection.isDisconnected()) return
        val hasAll = msdp["HAS_ALL_DRAGONBALLS"] == "1"
        if (!hasAll) return
        val now = System.currentTimeMillis()
        // 5 s debounce shared with the MSDP path in handleMsdp.
        if (now - lastWishSentTime < 5_000L) return
        connection.send("wish ${autoWishSelection.command}\r\n".toByteArray(Charsets.UTF_8))
        lastWishSentTime = now
    }

    var autoLoginDone = false
    /** True once the user explicitly disconnected; reconnect is suppressed. */
    var userDisconnected = false

    /**
     * Load per-session settings from prefs (channel popup prefs, fade
     * duration, notification channels, gag prompt, features, auto wish,
     * auto buff). Runs once per session.
     */
    fun loadSettings() {
        // The guard makes this run once; later pref changes must go through saveSettings and the
        // fields directly.
        if (settingsLoaded) return
        // The detector needs the custom channels before lines arrive.
        customChannels.clear()
        customChannels.addAll(ChannelStore.load(charName, persistenceKeySuffix()))
        // Pre-populate channelLogs for every default + custom channel so the
        // notification/log paths always find a backing list.
        val defaults = ChannelDetector.DEFAULT_CHANNEL_NAMES
        val customTitles = customChannels.map { "custom_${it.name}" }
        // Custom channels are keyed "custom_<name>", matching the names the detector returns for
        // them.
        for (name in defaults + customTitles) {
            channelLogs.putIfAbsent(name, Collections.synchronizedList(mutableListOf<String>()))
            channelSeen.putIfAbsent(name, 0)
        }
        // Per-session incoming patterns, loaded by ChannelPrefs.
        incomingPatterns = try {
            ChannelPrefs.load(charName, persistenceKeySuffix(), customTitles).incomingPatterns
        } catch (_: Throwable) { emptyMap() }
        val prefs = Prefs.get()
        // Prefer the suffixed keys, falling back to the older per-character keys.
        val popupRaw = prefs.getString("popup_channels_${charName}_${persistenceKeySuffix()}", null)
            ?: prefs.getString("popup_channels_$charName", "Tell") ?: "Tell"
        popupChannels = popupRaw.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toMutableSet()
        popupFadeSeconds = prefs.getInt("popup_fade_seconds_${charName}_${persistenceKeySuffix()}", 
            prefs.getInt("popup_fade_seconds_$charName", 5))
        val notifRaw = prefs.getString("notif_channels_${charName}_${persistenceKeySuffix()}", null)
            ?: prefs.getString("notif_channels_$charName", "Tell") ?: "Tell"
        notifChannels = notifRaw.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toMutableSet()
        gagPrompt = prefs.getBoolean("gag_prompt_${charName}_${persistenceKeySuffix()}", 
            prefs.getBoolean("gag_prompt_$charName", true))
        enabledFeatures = FeatureStore.load(charName, host, port).toMutableSet()
        val wishRaw = prefs.getString("dball_wish_${charName}_${persistenceKeySuffix()}", DragonballWish.DISABLED.name) ?: DragonballWish.DISABLED.name
        // An unknown or renamed enum value falls back to DISABLED instead of failing the load.
        autoWishSelection = try { DragonballWish.valueOf(wishRaw) } catch (_: Exception) { DragonballWish.DISABLED }
        if (autoWishSelection != DragonballWish.DISABLED && isFeatureEnabled(GameFeature.DRAGONBALL_AUTO_WISH)) startAutoWishChecker()
        val autoBuffRaw = prefs.getString("auto_buff_${charName}_${persistenceKeySuffix()}", null)
        if (autoBuffRaw != null) {
            try {
                val obj = JSONObject(autoBuffRaw)
                autoBuffEnabled = obj.optBoolean("enabled", false)
                val arr = obj.optJSONArray("skills")
                if (arr != null) {
                    // The stored skill list replaces the current set only when a "skills" array is
                    // present.
                    autoBuffSkills.clear()
                    for (i in 0 until arr.length()) autoBuffSkills.add(arr.getString(i))
                }
            } catch (_: Throwable) { /* corrupted prefs — keep defaults */ }
        }
        // Started only after the skill list is loaded, so the first tick sees the saved selection.
        if (autoBuffEnabled) startAutoBuffChecker()
        settingsLoaded = true
    }

    fun saveSettings() {
        // Always writes under the host_port suffixed keys; the old keys that omit it are left
        // untouched.
        ChannelStore.save(charName, customChannels, persistenceKeySuffix())
        val saveSuffix = persistenceKeySuffix()
        Prefs.get().putString(
            "popup_channels_${charName}_${saveSuffix}",
            popupChannels.joinToString(",")
        )
        Prefs.get().putInt(
            "popup_fade_seconds_${charName}_${saveSuffix}",
            popupFadeSeconds
        )
        Prefs.get().putString(
            "notif_channels_${charName}_${saveSuffix}",
            notifChannels.joinToString(",")
        )
        Prefs.get().putBoolean(
            "gag_prompt_${charName}_${saveSuffix}",
            gagPrompt
        )
        FeatureStore.save(charName, host, port, enabledFeatures)
        Prefs.get().putString(
            "dball_wish_${charName}_${persistenceKeySuffix()}",
            autoWishSelection.name
        )
        // Auto Buff: persist enabled flag + skill list as JSON.
        val json = JSONObject().apply {
            put("enabled", autoBuffEnabled)
            put("skills", JSONArray().also { arr ->
                synchronized(autoBuffSkills) { autoBuffSkills.forEach { arr.put(it) } }
            })
        }
        Prefs.get().putString(
            "auto_buff_${charName}_${persistenceKeySuffix()}",
            json.toString()
        )
    }

    // ── NAWS (window size negotiation) ───────────────────────────────────────

    /** Report the terminal size to the server. */
    fun sendNaws(cols: Int, rows: Int) {
        connection.sendNaws(cols, rows)
    }

    // ── Cleanup ───────────────────────────────────────────────────────────────

    fun destroy() {
        // Mark inactive and drop the UI first, then cancel every timer so
        // the trailing edge of an in-flight schedule doesn't re-arm.
        isActive = false
        // Cleared first so callbacks already posted to the main handler find no listener.
        uiListener = null // Prevent callbacks to destroyed UI
        // Set before disconnect so the disconnect callback does not schedule a reconnect.
        userDisconnected = true
        cancelReconnect()
        stopAutoBuffChecker()
        stopAutoWishChecker()
        scriptEngine.stopAllTimers()
        luaEngine.shutdown()
        // shutdownNow drops queued triggers and appends; later execute calls throw
        // RejectedExecutionException, which the callers catch.
        try { scriptExecutor.shutdownNow() } catch (_: Throwable) { }
        connection.disconnect()
    }

    // ── Reconnect helpers ─────────────────────────────────────────────────────

    /**
     * Schedule reconnection attempts with linear backoff using the single-threaded executor.
     */
    private fun scheduleReconnect() {
        if (reconnectScheduled) {
            Log.get().log("Session[${charName}]", "Reconnect already scheduled, skipping")
            return
        }
        Log.get().log("Session[${charName}]", "Starting reconnect sequence...")
        // cancelReconnect() clears the flag, so it is set again afterwards.
        reconnectScheduled = true
        // cancelReconnect() also posts a status update and zeroes reconnectAttempt; setting the
        // flag before and after keeps a second disconnect callback from starting a parallel
        // sequence while the old futures are cancelled.
        cancelReconnect()
        reconnectScheduled = true
        reconnectAttempt = 0
        scheduleNextAttempt()
    }

    private fun scheduleNextAttempt() {
        if (reconnectAttempt >= MAX_RECONNECT_ATTEMPTS) {
            Log.get().log("Session[${charName}]", "Max reconnect attempts ($MAX_RECONNECT_ATTEMPTS) reached, giving up")
            cancelReconnect()
            return
        }

        // Linear backoff: 5s, 10s, 15s, 20s, ...
        val baseDelayMs = 5000L
        // Example: attempt index 0 waits 5000 ms, index 3 waits 20000 ms; the delay grows by 5 s
        // per attempt, not exponentially.
        val delayMs = baseDelayMs * (reconnectAttempt + 1)
        nextReconnectTimeMs = System.currentTimeMillis() + delayMs

        Log.get().log("Session[${charName}]", "Reconnect attempt ${reconnectAttempt + 1} scheduled in ${delayMs}ms")

        reconnectFuture = try {
            scriptExecutor.schedule({
                // Runs on the script executor, so reconnectAttempt is only advanced on that single
                // thread; after 12 attempts scheduleNextAttempt stops, with the last delay at 5000
                // × 12 = 60000 ms.
                reconnectAttempt++
                autoLoginDone = false  // reset so credentials fire on the fresh connect
                Log.get().log("Session[${charName}]", "Attempting to reconnect (attempt $reconnectAttempt)...")
                connection.connect()
                // Reschedule next attempt (cancelled once the connection succeeds)
                scheduleNextAttempt()
            }, delayMs, TimeUnit.MILLISECONDS)
        } catch (_: RejectedExecutionException) {
            null
        }

        // Start a per-second ticker so the status countdown updates.
        startReconnectTicker()

        // Post immediate update to show initial countdown
        mainHandler.post { updateReconnectStatus() }
    }

    /** Ticks once per second to update the reconnect countdown. */
    private fun startReconnectTicker() {
        // Cancelling the previous ticker first keeps one ticker per session even though every
        // attempt calls this.
        reconnectTickerFuture?.cancel(false)
        Log.get().log("Session[${charName}]", "Starting reconnect ticker (1 post/sec)")
        reconnectTickerFuture = try {
            scriptExecutor.scheduleAtFixedRate({
                mainHandler.post { updateReconnectStatus() }
            }, 1000L, 1000L, TimeUnit.MILLISECONDS)
        } catch (_: RejectedExecutionException) {
            null
        }
    }

    private fun cancelReconnect() {
        reconnectScheduled = false
        val hadReconnect = reconnectFuture != null || reconnectTickerFuture != null
        reconnectFuture?.cancel(false)
        reconnectFuture = null
        reconnectTickerFuture?.cancel(false)
        reconnectTickerFuture = null
        reconnectAttempt = 0
        if (hadReconnect) {
            Log.get().log("Session[${charName}]", "Reconnect cancelled")
        }
        // Posted even when nothing was pending so the UI always clears any stale countdown.
        mainHandler.post { updateReconnectStatus() }
    }

    /** Push the current reconnect countdown (seconds, or null when none is pending) to the UI listener. */
    fun updateReconnectStatus() {
        // A done or cancelled future yields null so the UI hides the countdown; a negative
        // remainder is clamped to 0 rather than shown as negative seconds.
        val secondsUntilReconnect = reconnectFuture
            ?.takeIf { !it.isDone && !it.isCancelled }
            ?.let { (nextReconnectTimeMs - System.currentTimeMillis()) / 1000L }
            ?.coerceAtLeast(0L)?.toInt()
        uiListener?.onReconnectStatus(secondsUntilReconnect)
    }

    // ── Command history ───────────────────────────────────────────────────────

    /**
     * Call after the user submits a command. An earlier copy of the same
     * command is removed so each command appears once.
     */
    fun addCommandToHistory(command: String) {
        val cmd = command.trim()
        if (cmd.isEmpty()) return
        // Removing first keeps one copy; re-submitting an old command moves it to the front.
        commandHistory.remove(cmd)       // remove older duplicate
        commandHistory.addFirst(cmd)     // newest at front
        // Keeps at most MAX_HISTORY (100) commands, dropping the oldest.
        while (commandHistory.size > MAX_HISTORY) commandHistory.removeLast()
        historyIndex = -1               // reset browsing position
    }

    /**
     * Recall the next OLDER matching command (Up arrow).
     * If [currentInput] is non-empty, only return entries that start with it
     * (case-sensitive). Returns null when the user has walked off
     * the top of the filtered list.
     */
    fun getHistoryUp(currentInput: String = ""): String? {
        if (commandHistory.isEmpty()) return null
        // The prefix is captured only on the first Up press, so later presses keep filtering by
        // the original typed text.
        if (historyIndex < 0) historyPrefix = currentInput
        // First press starts at the newest entry; later presses move deeper.
        val start = if (historyIndex < 0) 0 else historyIndex + 1
        var i = start
        while (i < commandHistory.size) {
            val cmd = commandHistory.getOrNull(i) ?: break
            if (historyPrefix.isEmpty() || cmd.startsWith(historyPrefix)) {
                if (historyIndex < 0) historyIndex = 0  // first hit sets position
                historyIndex = i
                return cmd
            }
            i++
        }
        // Exhausted all matches — stay at the oldest entry
        historyIndex = commandHistory.size - 1
        return null
    }

    /**
     * Walk back to the next NEWER matching command (Down arrow).
     * Returns "" when the user has walked off the bottom.
     */
    fun getHistoryDown(): String {
        if (historyIndex < 0) return ""
        if (historyIndex > 0) {
            var i = historyIndex - 1
            while (i >= 0) {
                val cmd = commandHistory.getOrNull(i) ?: break
                if (historyPrefix.isEmpty() || cmd.startsWith(historyPrefix)) {
                    historyIndex = i
                    return cmd
                }
                i--
            }
            // No newer match: browsing ends and the caller gets "" to clear the input.
            historyIndex = -1
            return ""
        }
        historyIndex = -1
        return ""
    }

    /** Reset the history browsing position (call after command is typed or cleared). */
    fun resetHistoryIndex() { historyIndex = -1 }
}
