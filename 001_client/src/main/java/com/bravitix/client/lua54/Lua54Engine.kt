package com.bravitix.client.lua54

import kotlin.jvm.JvmStatic

/**
 * Managed wrapper around a single Lua 5.4 state.  Loads the native
 * libraries through NativeLibLoader and exposes a Kotlin callback
 * registry to Lua.
 *
 * The full Lua stdlib is available until [applySandbox] is called.
 *
 * Threading: Lua state operations are not thread-safe; call this
 * engine from a single thread.
 */
internal class Lua54Engine : AutoCloseable {

    private var statePtr: Long = 0L
    /**
     * These are the ids this engine added to the shared registry. close removes only these,
     * leaving other engines' callbacks in place.
     */
    private val myCallbackIds = mutableListOf<Long>()

    init {
        // The native library must be loaded before the first external call below.
        NativeLibLoader.ensureLoaded()
        statePtr = nativeNewState()
        // A zero pointer means no state was created. Throwing here means every constructed
        // instance holds a non-zero pointer until close.
        if (statePtr == 0L) throw RuntimeException("Lua54Engine: native luaL_newstate returned NULL (OOM?)")
    }

    /** Run a chunk of Lua source.  Returns null on success; traceback string on error. */
    fun runString(source: String, chunkName: String = "=run"): String? {
        // close zeroes the pointer, so each method that touches the state checks it first instead
        // of passing a freed pointer to native code.
        check(statePtr != 0L) { "Lua54Engine: state already closed" }
        return nativeRunString(statePtr, source, chunkName)
    }

    /**
     * Evaluate a Lua EXPRESSION and return its value formatted as a
     * string.
     */
    fun eval(expression: String): String {
        check(statePtr != 0L) { "Lua54Engine: state already closed" }
        return nativeEval(statePtr, expression)
    }

    /** Lua version string — handy for splash banners. */
    fun luaVersion(): String = nativeLuaVersion()

    /**
     * Apply the sandbox to this engine — neuters io / loadfile / dofile /
     * os.execute / os.exit / load-mode-b and other dangerous stdlib
     * entry points.
     *
     * Returns an error traceback string (same shape as runString) or
     * null on success.  Should be called ONCE per state, immediately
     * after construction.
     */
    fun applySandbox(): String? = runString(SANDBOX_SOURCE, "=sandbox")

    /**
     * Register a Kotlin lambda under `name`.  Inside Lua, `name(...)`
     * dispatches to `fn` with a JNI invocation; the lambda receives an
     * `Array<Any>` of raw args and its return value is passed back to
     * the native side.
     *
     * The callback is registered in the JVM-side process-global
     * registry; engine.close() unregisters its own ids so the
     * registry doesn't leak.
     */
    fun register(name: String, fn: (Array<Any>) -> Any?) {
        check(statePtr != 0L) { "Lua54Engine: state already closed" }
        // The id is recorded before the native call, so it is still unregistered at close even if
        // nativeRegisterCallback throws.
        val id = CallbackRegistry.register(fn)
        myCallbackIds.add(id)
        nativeRegisterCallback(statePtr, name, id)
    }

    /** Set a top-level Lua global from Kotlin — value-typed setters. */
    fun setGlobal(name: String, value: String?) {
        check(statePtr != 0L) { "Lua54Engine: state already closed" }
        nativeSetGlobalString(statePtr, name, value)
    }
    fun setGlobal(name: String, value: Long) {
        check(statePtr != 0L) { "Lua54Engine: state already closed" }
        nativeSetGlobalLong(statePtr, name, value)
    }
    fun setGlobal(name: String, value: Double) {
        check(statePtr != 0L) { "Lua54Engine: state already closed" }
        nativeSetGlobalDouble(statePtr, name, value)
    }
    fun setGlobal(name: String, value: Boolean) {
        check(statePtr != 0L) { "Lua54Engine: state already closed" }
        nativeSetGlobalBoolean(statePtr, name, value)
    }

    /** Read a top-level Lua global back as a display string. */
    fun getGlobalAsString(name: String): String? {
        check(statePtr != 0L) { "Lua54Engine: state already closed" }
        return nativeGetGlobalAsString(statePtr, name)
    }

    /** Call a Lua global by name with the given args; returns the result. */
    fun callGlobal(name: String, vararg args: Any?): Any? {
        check(statePtr != 0L) { "Lua54Engine: state already closed" }
        // A vararg parameter arrives as Array<out Any?>. The unchecked cast only changes the
        // static type to fit the native signature.
        @Suppress("UNCHECKED_CAST")
        return nativeCallGlobal(statePtr, name, args as Array<Any?>)
    }

    override fun close() {
        // Zeroing the pointer makes close idempotent, so finalize after an explicit close does not
        // free the state twice.
        if (statePtr != 0L) {
            nativeCloseState(statePtr)
            statePtr = 0L
        }
        // This runs even when the state was already closed. Clearing the list makes a second pass
        // a no-op.
        myCallbackIds.forEach { CallbackRegistry.unregister(it) }
        myCallbackIds.clear()
    }

    /**
     * Releases the native state and this engine's callback ids if close was never called.
     */
    protected fun finalize() = close()

    /**
     * SANDBOX_SOURCE takes effect only when applySandbox runs it. A chunk run earlier sees the
     * full stdlib and can keep references to io or other removed entries. The load wrapper rejects
     * any mode containing 'b' and forces "t" otherwise, so a nil mode also loads text only.
     */
    companion object {
        /**
         * Lua-level hardening pass.  Strips io / loadfile / dofile from
         * globals, removes os.execute / os.exit and file ops, removes
         * package.loadlib (no loading .so or .dll files from inside Lua),
         * and rejects the 'b' (bytecode) mode in load().
         */
        private const val SANDBOX_SOURCE: String = """
-- Disable dangerous stdlib entry points.  Anything we leave nil-able
-- a script can re-enable, but only after the sandbox runs — so we
-- run this BEFORE user scripts.

-- File I/O: entire io library gone, from require's cache too
io = nil
package.loaded.io = nil

-- OS facilities: keep date/time/clock, lose execute/exit/file ops
if os then
    os.execute = nil
    os.exit    = nil
    os.remove  = nil
    os.rename  = nil
    os.tmpname = nil
    os.getenv  = nil
    -- os.time, os.clock, os.date, os.difftime kept (read-only utilities)
end

-- Native library loading
if package then
    package.loadlib = nil
    package.cpath   = nil  -- can't search for .so / .dll any more
    package.searchers = nil
end

-- Debug library: only traceback stays; the rest reaches the registry
-- (and through it io) and upvalues (the original load below)
if debug then
    debug = { traceback = debug.traceback }
    package.loaded.debug = debug
end

-- Off-disk script loading
dofile   = nil
loadfile = nil

-- Bytecode loading is dangerous (can hide malicious opcodes); restrict
-- `load` to text mode only.  We replace it with a wrapper that rejects
-- the 'b' (binary) and 'bt' modes.
local origLoad = load
load = function(chunk, chunkname, mode, ...)
    if mode and (mode:find("b", 1, true)) then
        return nil, "[sandbox] binary loading disabled"
    end
    -- env is passed on only when given: an explicit nil leaves the chunk without globals
    return origLoad(chunk, chunkname, "t", ...)
end

-- Lua 5.1 compat: `loadstring` was removed from the language in 5.2,
-- but Mudlet-era scripts (CK's `CK constant set`, etc.) still call it.
-- Alias it to the text-only sandboxed `load` wrapper above — same
-- safety properties, no bytecode, io/os already stripped.
loadstring = load
"""

        // JNI entry points implemented by the native bridge.
        @JvmStatic external fun nativeNewState(): Long
        @JvmStatic external fun nativeCloseState(ptr: Long)
        @JvmStatic external fun nativeRunString(ptr: Long, source: String, chunkName: String): String?
        @JvmStatic external fun nativeEval(ptr: Long, expression: String): String
        @JvmStatic external fun nativeLuaVersion(): String
        @JvmStatic external fun nativeRegisterCallback(ptr: Long, name: String, callbackId: Long)
        @JvmStatic external fun nativeSetGlobalString(ptr: Long, name: String, value: String?)
        @JvmStatic external fun nativeSetGlobalLong(ptr: Long, name: String, value: Long)
        @JvmStatic external fun nativeSetGlobalDouble(ptr: Long, name: String, value: Double)
        @JvmStatic external fun nativeSetGlobalBoolean(ptr: Long, name: String, value: Boolean)
        @JvmStatic external fun nativeGetGlobalAsString(ptr: Long, name: String): String?
        @JvmStatic external fun nativeCallGlobal(ptr: Long, name: String, args: Array<Any?>): Any?
    }
}
