/*
 * Tests Lua54Engine's error reporting, Kotlin callbacks and value conversion across the native
 * bridge. Each test opens its own engine with use, so the engine is closed even when an assertion
 * fails.
 */
package com.bravitix.client.lua54

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The native bridge's error paths and conversions, through Lua54Engine. */
class Lua54EngineTest {

    @Test
    fun `syntax and runtime errors come back with message and traceback`() = Lua54Engine().use { e ->
        val syntax = e.runString("x = = 1", "=broken")!!
        assertTrue(syntax.startsWith("broken:1:") && "stack traceback:" in syntax, syntax)
        val runtime = e.runString("local function f() error('deep') end\nf()", "@plugin.lua")!!
        assertTrue(runtime.startsWith("plugin.lua:1: deep") && "in local 'f'" in runtime, runtime)
    }

    @Test
    fun `a throwing callback's message reaches Lua through pcall`() = Lua54Engine().use { e ->
        e.register("boom") { throw IllegalStateException("kaboom") }
        // The callback's exception becomes a Lua error that pcall catches, with the message in
        // pcall's second result. The engine still works afterwards.
        assertTrue("kaboom" in e.eval("select(2, pcall(boom))"))
        assertEquals("after", e.eval("'after'"))
    }

    @Test
    fun `callGlobal of a missing or failing function gives a Lua54 string`() = Lua54Engine().use { e ->
        e.runString("function fails() error('oops') end")
        // A missing function, dotted names included, comes back as a string prefixed with [Lua54]
        // rather than as an exception.
        assertTrue((e.callGlobal("no.such.fn") as String).startsWith("[Lua54]"))
        assertTrue((e.callGlobal("fails") as String).let { it.startsWith("[Lua54]") && "oops" in it })
    }

    @Test
    fun `UTF-8 text survives both ways and a List becomes a table`() = Lua54Engine().use { e ->
        val text = "héllo ✓ 日本 \uD83D\uDE00"
        var seen: Any? = null
        // A dotted name is reachable from Lua as a field of a table, here host.echo.
        e.register("host.echo") { args -> seen = args[0]; args[0] }
        e.register("host.list") { listOf("a", 2L, listOf(true)) }
        e.setGlobal("game.line", text)
        assertEquals(text, e.getGlobalAsString("game.line"))
        e.runString("function back(s) return host.echo(s) end")
        assertEquals(text, e.callGlobal("back", text))
        assertEquals(text, seen)
        // The three-element list becomes a table of length 3, the Long arrives as a Lua integer,
        // and the inner list becomes a nested table.
        assertEquals("3 a integer true", e.eval("(function() local t = host.list() return #t .. ' ' .. t[1] .. ' ' .. math.type(t[2]) .. ' ' .. tostring(t[3][1]) end)()"))
    }
}
