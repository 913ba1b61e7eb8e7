/*
 * Loads plugins from a temporary folder into a GameSession, or into a standalone ScriptEngine and
 * LuaEngine, and checks what they register and send. The CMUD test writes a SQLite package,
 * imports it to a generated Lua file and compiles that file with LuaJ. Sent commands go into a
 * blocking queue because triggers may run on another thread, so the TinTin test polls with a
 * timeout.
 */
package com.bravitix.client

import java.io.File
import java.net.ServerSocket
import java.sql.DriverManager
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.luaj.vm2.lib.jse.JsePlatform

/** TinTin and Lua plugins from the plugin folder, and a CMUD package imported to Lua. */
class PluginImportTest {
    @TempDir
    lateinit var dir: File
    private lateinit var session: GameSession
    /**
     * A blocking queue lets a test wait for a send made on another thread.
     */
    private val sent = LinkedBlockingQueue<String>()

    @BeforeEach
    fun setUp() {
        Prefs.install(InMemoryKeyValueStore())
        // The port comes from a socket that is already closed, so the session has nowhere to
        // connect.
        session = GameSession("Tester", "pw", "127.0.0.1", ServerSocket(0).use { it.localPort })
    }

    /** A ScriptEngine joined as GameSession joins its own, but sending to [sent]. */
    private fun engine() = ScriptEngine({ sent.add(it.removeSuffix("\r\n")) }, {}, session.sessionVars, session.msdp,
        session.scriptExecutor, Main.get(), {})

    @Test
    fun `a TinTin plugin file brings its alias, action, variable and tick`() {
        // One file holds an alias, an action, a variable and a tick, and its leading ';' line is a
        // comment.
        File(dir, "combat.tt").writeText(
            """
            ; combat helpers
            #alias {k} {kill %1;say %0}
            #action {%1 arrives.} {bow %1}
            #variable {target} {orc}
            #tick {pulse} {score} {600}
            """.trimIndent()
        )
        // This name ends in ".off", not ".tt", so PluginStore skips it and its zz alias must not
        // exist.
        File(dir, "old.tt.off").writeText("#alias {zz} {never}")
        session.pluginDir = dir
        session.loadPlugins()
        try {
            assertEquals(emptyList<String>(), session.scriptEngine.plugins.single().errors)
            // %1 takes the first word, goblin, and %0 takes the whole rest, "goblin now".
            assertEquals(listOf("kill goblin", "say goblin now"), session.scriptEngine.expandAlias("k goblin now"))
            assertNull(session.scriptEngine.expandAlias("zz"))
            assertEquals("orc", session.sessionVars["target"])
            // The #tick starts a timer, which is stopped in finally so it can't keep firing after
            // the test.
            assertEquals(listOf("pulse"), session.scriptEngine.activeTimers.map { it.name })
            // A separate engine shares the session's plugins so the action's send lands in the
            // queue; "%1 arrives." matches "Goblin arrives." with %1 = Goblin.
            val engine = engine().also { it.plugins = session.scriptEngine.plugins }
            engine.runTriggers("Goblin arrives.")
            // poll waits up to 5 s and returns null on timeout, which then fails the comparison.
            assertEquals("bow Goblin", sent.poll(5, TimeUnit.SECONDS))
        } finally {
            session.scriptEngine.stopAllTimers()
        }
    }

    @Test
    fun `a Lua plugin on LuaJ registers a trigger and an alias that run`() {
        File(dir, "greet.lua").writeText(
            """
            mud.trigger("^(%w+) waves", function(line, who) mud.send("wave " .. who) end)
            mud.alias("hi", function(rest) mud.vars.greeted = rest; mud.send("say hello " .. rest) end)
            """.trimIndent()
        )
        // This file has a syntax error; it still appears in the result, first in name order, with
        // its error set.
        File(dir, "broken.lua").writeText("mud.alias(\"x\", function( end")
        // Built as GameSession's LuaJ fallback builds it.
        val lua = LuaEngine(sendFn = { sent.add(it.removeSuffix("\r\n")) }, noteFn = {}, msdp = session.msdp,
            vars = session.sessionVars, executor = session.scriptExecutor, uiHandler = Main.get())
        val loaded = LuaPluginStore.reload(dir, lua)
        assertEquals(listOf("broken.lua", "greet.lua"), loaded.map { it.fileName })
        assertNotNull(loaded[0].error)
        // Compared whole, so greet.lua's counts and its null error must all match.
        assertEquals(LuaPluginStore.LoadedPlugin("greet.lua", 1, 1, 0, null), loaded[1])

        val engine = engine().also { it.luaEngine = lua }
        // The Lua pattern captures Bob, and the trigger sends "wave Bob".
        engine.runTriggers("Bob waves at you.")
        // With the expander set, process() checks the engine's aliases, including the Lua one; it
        // is removed in finally so later tests don't inherit it.
        CommandProcessor.aliasExpander.set(engine::expandAlias)
        try {
            CommandProcessor.process("hi Bob", emptyList(), session.sessionVars, session.msdp,
                { sent.add(it.removeSuffix("\r\n")) }, {})
        } finally {
            CommandProcessor.aliasExpander.remove()
        }
        // The alias both sends and writes mud.vars.greeted, which lands in the session's
        // variables.
        assertEquals(listOf("wave Bob", "say hello Bob"), sent.toList())
        assertEquals("Bob", session.sessionVars["greeted"])
    }

    @Test
    fun `a CMUD package imports its alias, trigger and variable into a Lua file`() {
        val pkg = File(dir, "demo.pkg")
        // 6000 characters, so the value spans more than one database page.
        val long = "say " + "x".repeat(6000) // longer than a page: read back through the overflow chain
        // Reading the asserts below: kind 2 rows become aliases, kind 5 a regex trigger and kind 3
        // a variable. Parent 1 ties kk to the "Combat" row, and enabled 0 keeps "off" out of the
        // file with a warning.
        writeCmudPackage(
            pkg,
            listOf(1, 1, 0, 1, "Combat", ""),
            listOf(2, 2, 1, 1, "kk", "kill %1"),
            listOf(3, 5, 1, 1, "^(%w) attacks you", "flee"),
            listOf(4, 3, 0, 1, "target", "orc"),
            listOf(5, 2, 0, 0, "off", "never sent"),
            listOf(6, 2, 0, 1, "long", long),
        )
        // The output file name comes from the package's desc name, "Demo Pack", which becomes
        // Demo_Pack_cmud.lua.
        val result = CmudImporter.importPkg(pkg.readBytes(), dir, pkg.path)
        assertEquals(emptyList<String>(), result.errors)
        val lua = File(dir, "Demo_Pack_cmud.lua").readText()
        // The alias pattern matches kk alone or kk followed by whitespace and the rest of the
        // line.
        assertTrue(lua.contains("mud.alias([==[kk(?:\\s+(.*))?]==], function()"), lua)
        assertTrue(lua.contains("local _body = [==[kill %1]==]\n    local _cls = \"Combat\""), lua)
        // The %w in the trigger pattern comes out as a class of letters and apostrophes.
        assertTrue(lua.contains("mud.triggerRegex([==[^([A-Za-z']+) attacks you]==]"), lua)
        assertTrue(lua.contains("local _body = [==[flee]==]"), lua)
        // The variable is set only while it is nil, so a value the user already has is kept.
        assertTrue(lua.contains("if ZS.vars[\"target\"] == nil then ZS.vars[\"target\"] = [==[orc]==] end"), lua)
        assertTrue(lua.contains("[==[$long]==]"))
        assertFalse(lua.contains("never sent"))
        assertEquals(listOf("disabled in CMUD — not imported"), result.entities.single { it.name == "off" }.warnings)
        // load compiles without running the chunk; a syntax error in the generated file would
        // throw here.
        JsePlatform.standardGlobals().load(lua, "Demo_Pack_cmud.lua") // compiles: the file is valid Lua
    }
}

/** Writes a CMUD package named "Demo Pack" at [pkg]; each row is (id, kind, parent, enabled, name, value). */
internal fun writeCmudPackage(pkg: File, vararg rows: List<Any>) {
    // Uses the sqlite JDBC driver, which must be on the test classpath, to write the package file
    // directly.
    DriverManager.getConnection("jdbc:sqlite:${pkg.path}").use { c ->
        c.createStatement().use {
            // Only id, kind, parent, enabled, name and value are ever filled; the other columns
            // stay empty.
            it.executeUpdate("CREATE TABLE settings (id INTEGER PRIMARY KEY, kind INTEGER, subkind INTEGER, c3, " +
                "parent INTEGER, c5, c6, enabled INTEGER, c8, c9, c10, c11, c12, name TEXT, c14, value TEXT)")
            it.executeUpdate("CREATE TABLE \"desc\" (c0, c1, c2, name TEXT)")
        }
        // desc holds the package name, which the importer turns into the output file name.
        c.prepareStatement("INSERT INTO \"desc\" (name) VALUES (?)").use { it.setString(1, "Demo Pack"); it.executeUpdate() }
        c.prepareStatement("INSERT INTO settings (id, kind, parent, enabled, name, value) VALUES (?, ?, ?, ?, ?, ?)").use { ps ->
            for (row in rows) {
                // Parameters are 1-based and filled in row order, so each row must list its values
                // in the insert's column order.
                row.forEachIndexed { i, v -> ps.setObject(i + 1, v) }
                ps.executeUpdate()
            }
        }
    }
}
