/*
 * Runs GameSessions on the Lua 5.4 engine against a local GameServer. One test loads a plugin
 * folder holding a broken file and checks triggers, regex named groups, an alias, events, a timer,
 * and the db table kept across sessions. The other imports a CMUD package into Lua and runs its
 * alias and trigger. Setup points user.home at the temp folder and installs a Main handler that
 * runs posts inline and delayed posts on a daemon thread; tearDown destroys the sessions, closes
 * the server, then undoes both. Results are read from session variables the Lua code sets and from
 * the lines and notes the listener collects, polled by waitFor.
 */
package com.bravitix.client.lua54

import com.bravitix.client.CmudImporter
import com.bravitix.client.GameSession
import com.bravitix.client.InMemoryKeyValueStore
import com.bravitix.client.LuaPluginStore
import com.bravitix.client.Main
import com.bravitix.client.MainHandler
import com.bravitix.client.NoopMainHandler
import com.bravitix.client.Prefs
import com.bravitix.client.SessionUiListener
import com.bravitix.client.writeCmudPackage
import com.bravitix.stubs.GameServer
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Lua plugins and an imported CMUD package running on Lua 5.4 inside a [GameSession]. */
class Lua54SessionTest {
    @TempDir
    lateinit var tmp: File
    /**
     * Started for each test; its port is what every session connects to.
     */
    private lateinit var server: GameServer
    /**
     * Every session made here, destroyed in tearDown unless a test has already destroyed and
     * removed it.
     */
    private val sessions = mutableListOf<GameSession>()
    /**
     * Written from whichever thread calls the listener and read from the test thread while
     * polling.
     */
    private val lines = CopyOnWriteArrayList<String>()
    private val notes = CopyOnWriteArrayList<String>()
    /**
     * The user.home value from before the test changed it, put back in tearDown.
     */
    private var home: String? = null

    private val listener = object : SessionUiListener {
        override fun onConnected() {}
        override fun onDisconnected() {}
        override fun onReconnectStatus(secondsLeft: Int?) {}
        override fun onLine(line: String) { lines.add(line) }
        override fun onMsdp(data: Map<String, String>) {}
        override fun onTimerStateChanged() {}
        override fun onChannelMessage(channel: String, message: String) {}
        override fun onPromptUpdated(prompt: String) {}
        override fun onNoteReceived(text: String) { notes.add(text) }
    }

    @BeforeEach
    fun setUp() {
        // The Lua db file and getMudletHomeDir() live under user.home: keep them in the temp folder.
        home = System.getProperty("user.home")
        System.setProperty("user.home", File(tmp, "home").path)
        Prefs.install(InMemoryKeyValueStore())
        Main.install(object : MainHandler {
            // Runs the callback on the caller's thread at once, so no UI loop is needed.
            override fun post(runnable: () -> Unit): Boolean { runnable(); return true }
            override fun postDelayed(delayMs: Long, runnable: () -> Unit): Boolean {
                // One sleeping thread per delayed post, made a daemon so a pending one doesn't
                // keep the JVM alive.
                Thread { Thread.sleep(delayMs); runnable() }.apply { isDaemon = true }.start()
                return true
            }
        })
        server = GameServer().start()
    }

    @AfterEach
    fun tearDown() {
        // Sessions are destroyed first, while the server they talk to is still open.
        sessions.forEach { it.destroy() }
        server.close()
        Main.install(NoopMainHandler)
        home?.let { System.setProperty("user.home", it) }
    }

    /** A session on the Lua 5.4 engine with the plugins of [folder] loaded, not yet connected. */
    private fun session(name: String, folder: File): Pair<GameSession, List<LuaPluginStore.LoadedPlugin>> {
        val s = GameSession(name, "secret", "127.0.0.1", server.port).also { sessions.add(it) }
        s.uiListener = listener
        // If the native engine didn't load, the collected notes become the failure message.
        assertInstanceOf(Lua54EngineAdapter::class.java, s.luaEngine, notes.toString())
        assertTrue(notes.none { "falling back to LuaJ" in it }, notes.toString())
        // Returns one result per plugin file, each with its load error if it has one.
        return s to s.reloadLuaPlugins(folder)
    }

    /**
     * Polls every 20 ms until done or the deadline, then fails with the notes collected so far.
     */
    private fun waitFor(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for $what; notes=$notes")
            Thread.sleep(20)
        }
    }

    /**
     * All received lines joined into one string, for substring checks.
     */
    private fun text() = lines.joinToString("")

    @Test
    fun `a Lua plugin folder runs on Lua 5_4 - triggers, alias, timer, events and db`() {
        val plugins = File(tmp, "plugins").apply { mkdirs() }
        File(plugins, "main.lua").writeText(
            """
            db.visits = (db.visits or 0) + 1
            mud.vars.visits = db.visits
            mud.trigger("^Welcome, (%w+)!", function(line, who)
                mud.vars.welcomed = who .. "/" .. matches[2]
                send("say hi " .. matches[2])
            end)
            mud.triggerRegex([[^(?<who>\w+) says, '(?<what>.*)'$]], function()
                mud.vars.said = matches.who .. ":" .. matches.what
            end)
            mud.alias("greet", function(rest) send("say greet " .. rest); raiseEvent("greeted", rest) end)
            registerAnonymousEventHandler("greeted", function(ev, who) mud.vars.greeted = ev .. "=" .. who end)
            registerAnonymousEventHandler("msdp.CHARACTER_NAME", function(_, v) mud.vars.msdpName = v end)
            registerAnonymousEventHandler("sysConnectionEvent", function() mud.vars.connected = "yes" end)
            registerAnonymousEventHandler("sysDisconnectionEvent", function() mud.vars.disconnected = "yes" end)
            tempTimer(0.3, function() mud.vars.timer = "fired" end)
            """.trimIndent()
        )
        File(plugins, "broken.lua").writeText("mud.alias('x', function( end")

        val (s, loaded) = session("goku", plugins)
        // A syntax error names its file; the other file still loads.
        assertEquals(listOf("broken.lua", "main.lua"), loaded.map { it.fileName })
        assertTrue(loaded[0].error!!.startsWith("broken.lua:1:"), loaded[0].error)
        // main.lua loads with no error despite the broken file beside it.
        assertEquals(LuaPluginStore.LoadedPlugin("main.lua", 2, 1, 1, null), loaded[1])
        val vars = s.sessionVars
        // db starts empty under the fresh home, so this first load counts 1.
        assertEquals("1", vars["visits"])

        s.connection.connect()
        waitFor("connect event") { vars["connected"] == "yes" }
        waitFor("timer") { vars["timer"] == "fired" }
        // The callback argument and matches[2] both carry the captured name, joined with /.
        waitFor("login trigger") { vars["welcomed"] == "Goku/Goku" }
        // The named groups are read as fields of matches.
        waitFor("regex trigger with named groups") { vars["said"] == "Goku:hi Goku" }
        waitFor("msdp event") { vars["msdpName"] == "Goku" }

        // Lua claimed the alias, so expansion returns no commands. The alias's send still reaches
        // the game, whose reply matches the regex trigger.
        assertEquals(emptyList<String>(), s.scriptEngine.expandAlias("greet bulma"))
        waitFor("alias sent its command") { vars["said"] == "Goku:greet bulma" }
        // raiseEvent passes the event name as the handler's first argument and the rest of the
        // alias input as the second.
        assertEquals("greeted=bulma", vars["greeted"])
        assertTrue(notes.none { "ERR" in it || "error" in it }, notes.toString())

        // quit ends the connection, which fires sysDisconnectionEvent.
        s.send("quit\r\n")
        waitFor("disconnect event") { vars["disconnected"] == "yes" }
        s.destroy()
        // Already destroyed, so tearDown must not destroy it again.
        sessions.remove(s)

        // A new session for the same character, host and port gets the db table back.
        val (again, loadedAgain) = session("goku", plugins)
        assertNull(loadedAgain[1].error)
        // visits is 2 because db came back from the first session and the plugin added one.
        assertEquals("2", again.sessionVars["visits"])
    }

    @Test
    fun `a CMUD package imported to Lua runs its alias and trigger on Lua 5_4`() {
        val pkg = File(tmp, "demo.pkg")
        writeCmudPackage(
            pkg,
            listOf(1, 1, 0, 1, "Social", ""),
            listOf(2, 2, 1, 1, "gr", "say hello %1 from @target"),
            listOf(3, 5, 1, 1, "^(%w) says, 'hello (%w)", "ooc got %2"),
            listOf(4, 3, 0, 1, "target", "orc"),
            listOf(5, 2, 1, 1, "chk", "say %if(@target,good job,no);say %if(@target,\"yes, sir\",no)"),
        )
        val plugins = File(tmp, "plugins").apply { mkdirs() }
        // The import writes a Lua file into plugins and reports no errors.
        assertEquals(emptyList<String>(), CmudImporter.importPkg(pkg.readBytes(), plugins, pkg.path).errors)

        val (s, loaded) = session("krillin", plugins)
        assertEquals(listOf("Demo_Pack_cmud.lua"), loaded.map { it.fileName })
        assertNull(loaded.single().error)
        s.connection.connect()
        waitFor("login") { "Welcome, Krillin!" in text() }

        assertEquals(emptyList<String>(), s.scriptEngine.expandAlias("gr bob"))
        // gr bob fills %1 with bob and @target with the package's orc, and the game echoes the
        // say.
        waitFor("alias through ZS.run") { "Krillin says, 'hello bob from orc'" in text() }
        // The echoed line matches the package's trigger, whose reply carries %2, here bob.
        waitFor("trigger through ZS.run") { "got bob" in text() }
        // A function argument keeps all its words, and a quoted one its comma.
        assertEquals(emptyList<String>(), s.scriptEngine.expandAlias("chk"))
        waitFor("alias with %if") { "says, 'good" in text() && "says, 'yes" in text() }
        // Checks the exact phrases: good job kept whole, and yes, sir kept with its comma.
        assertTrue("says, 'good job'" in text() && "says, 'yes, sir'" in text(), text())
        assertTrue(notes.none { "ERR" in it }, notes.toString())
    }
}
