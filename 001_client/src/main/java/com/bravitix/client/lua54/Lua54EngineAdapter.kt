package com.bravitix.client.lua54

import com.bravitix.client.DiagnosticLogger
import com.bravitix.client.MainHandler
import com.bravitix.client.PluginEngine
import java.io.File
import java.util.concurrent.ScheduledExecutorService

/**
 * Thin adapter exposing [Lua54MudletShim] through the
 * [com.bravitix.client.PluginEngine] interface.
 */
class Lua54EngineAdapter(
    sendFn: (String) -> Unit,
    noteFn: (String) -> Unit,
    msdp: Map<String, String>,
    vars: MutableMap<String, String>,
    executor: ScheduledExecutorService,
    uiHandler: MainHandler,
    dbPersistFile: File? = null,
    pluginsDirProvider: (() -> File?)? = null,
    reloadFn: (() -> Unit)? = null,
    zsPersistFn: ((String) -> Unit)? = null,
    zsRestoreFn: (() -> String?)? = null,
) : PluginEngine {
    private val engine = Lua54Engine()
    private val shim: Lua54MudletShim

    init {
        // Apply sandbox BEFORE shim installation.
        val sbErr = engine.applySandbox()
        // A failed sandbox closes the native engine before throwing, since the half-built adapter
        // is never returned and nothing else could release it.
        if (sbErr != null) {
            engine.close()
            throw RuntimeException("Lua54EngineAdapter: sandbox failed: $sbErr")
        }

        shim = Lua54MudletShim(
            // The shim hands over the bare text. A trailing CRLF is added unless the command
            // already ends with "\n", so scripts that supply their own line ending don't send a
            // blank extra line.
            engine, { sendFn(if (it.endsWith("\n")) it else it + "\r\n") }, noteFn,
            msdp, vars,
            executor,
            dbPersistFile,
            pluginsDirProvider,
            reloadFn,
            zsPersistFn,
            zsRestoreFn,
        )
        // Install runs only after the sandbox succeeded, so the shim's globals are added to an
        // already restricted environment.
        val installErr = shim.install()
        if (installErr != null) {
            engine.close()
            throw RuntimeException("Lua54EngineAdapter: Mudlet shim install failed: $installErr")
        }
    }

    override fun runFile(source: String, fileName: String): String? {
        // The "@" prefix marks the chunk name as a file name, so Lua error messages and tracebacks
        // show the plugin's file name.
        val err = shim.runStringSync(source, "@$fileName")
        if (err == null) {
            // Run post-init after a successful load, once: it is cleared before it runs, so a
            // later file doesn't run it again.
            shim.runStringSync("local f = _postInit; _postInit = nil; if type(f) == 'function' then pcall(f) end", "@_postInit")
        }
        return err
    }

    override fun reset() { shim.resetHandlers() }

    override fun runTriggers(text: String) { shim.dispatchLine(text) }

    override fun raiseEvent(eventName: String, vararg args: String) {
        shim.dispatchEvent(eventName, *args)
    }

    override fun tryAlias(input: String): Boolean {
        val startMs = System.currentTimeMillis()
        // Any throwable from alias matching is logged and reported as no match, so the input is
        // not treated as handled by an alias.
        return try {
            val matched = shim.tryAlias(input)
            val elapsed = System.currentTimeMillis() - startMs
            // Flag any call that takes more than 500 ms.
            if (elapsed > 500L) {
                DiagnosticLogger.log(
                    "Lua54",
                    "tryAlias SLOW  input='$input'  matched=$matched  elapsedMs=$elapsed " +
                        "— Lua lock contention or runaway alias body"
                )
            }
            matched
        } catch (t: Throwable) {
            DiagnosticLogger.log("Lua54", "tryAlias THREW  input='$input'  ${t::class.simpleName}: ${t.message}")
            false
        }
    }

    override fun shutdown() {
        // Each close is wrapped separately so a failure in the shim still lets the engine be
        // closed.
        try { shim.close() } catch (_: Throwable) {}
        try { engine.close() } catch (_: Throwable) {}
    }

    // ── Diagnostics (counts the shim registered) ─────────────────────────
    override val triggerCount: Int get() = shim.triggerCount()
    override val aliasCount:   Int get() = shim.aliasCount()
    override val timerCount:   Int get() = shim.timerCount()
}
