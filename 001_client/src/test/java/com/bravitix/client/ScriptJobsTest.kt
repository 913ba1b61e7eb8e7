/*
 * Tests a character's aliases, triggers, timers and variables: saved with ScriptStore and loaded
 * into a new GameSession, then expanded, fired, delayed by #wait, and started or stopped by name
 * through ScriptEngine and CommandProcessor. Each test installs an empty in-memory Prefs, where
 * ScriptStore and Migrations keep their data. engineOf builds an engine that shares a session's
 * variables, MSDP, executor and script data but sends into a queue, so sent lines are read with
 * timed polls. luaTaking supplies a PluginEngine that claims only input starting with luacmd.
 * Sessions are built but never connected.
 */
package com.bravitix.client

import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** A character's aliases, triggers, timers and variables through ScriptEngine and ScriptStore. */
class ScriptJobsTest {
    /**
     * A port that was free when the class was built; the socket closes at once, and no test
     * connects to it.
     */
    private val port = ServerSocket(0).use { it.localPort }

    @BeforeEach
    fun setUp() {
        // A fresh store for each test keeps one test's saved scripts out of the next.
        Prefs.install(InMemoryKeyValueStore())
    }

    private fun session() = GameSession("Tester", "pw", "127.0.0.1", port)

    /** A ScriptEngine built as GameSession builds its own, but sending to [sent]. */
    private fun engineOf(session: GameSession, sent: LinkedBlockingQueue<String>) = ScriptEngine(
        sendFn = { sent.add(it.removeSuffix("\r\n")) }, noteFn = {}, vars = session.sessionVars,
        msdp = session.msdp, executor = session.scriptExecutor, uiHandler = Main.get(), onTimerStateChanged = {}
    ).also { it.data = session.scriptEngine.data }

    /** A Lua engine that takes every command starting with "luacmd", adding it to [saw]. */
    private fun luaTaking(saw: MutableCollection<String>) = object : PluginEngine {
        override fun runFile(source: String, fileName: String): String? = null
        override fun reset() {}
        override fun runTriggers(text: String) {}
        // The check runs first, and `also` records only the inputs it claimed.
        override fun tryAlias(input: String) = input.startsWith("luacmd").also { if (it) saw += input }
        override fun shutdown() {}
        override val triggerCount = 0
        override val aliasCount = 0
        override val timerCount = 0
    }

    @Test
    fun `scripts saved and loaded again run their aliases, triggers, timers and variables`() {
        val first = session()
        first.scriptEngine.data.apply {
            aliases += Alias(name = "ten", alias = "ten", commands = "say \$1 \$10; say \$*", enabled = true)
            // With @armor at 2, "Orc hits you for 5" gives %1 = Orc and %2 = 5, so #math sets dmg
            // to 7, and the line after the 0.3 s wait is "say Orc did 7".
            triggers += Trigger(name = "hit", pattern = "^(\\w+) hits you for (\\d+)", enabled = true,
                commands = "#math dmg %2 + @armor; #wait 0.3; say %1 did @dmg", caseSensitive = false, isRegex = true)
            // A once timer with no interval fires as soon as it is started, which the #timer start
            // check below relies on.
            timers += Timer(name = "regen", intervalSec = 0, type = "once", commands = "rest")
            // A 600-second interval keeps it from firing while the test starts and stops it.
            timers += Timer(name = "guard", intervalSec = 600, type = "repeat", commands = "look")
            variables += Variable(name = "armor", value = "2")
        }
        // Saved under the character name and key suffix that the second session, built with the
        // same arguments, loads from.
        ScriptStore.save(first.charName, first.scriptEngine.data, first.persistenceKeySuffix())

        val session = session()
        session.loadScripts()
        val loaded = session.scriptEngine.data
        assertEquals(first.scriptEngine.data.aliases, loaded.aliases)
        assertEquals(first.scriptEngine.data.triggers, loaded.triggers)
        assertEquals(first.scriptEngine.data.timers, loaded.timers)
        assertEquals(first.scriptEngine.data.variables, loaded.variables)
        // Loading also copies stored variables into sessionVars, which is where @armor is looked
        // up.
        assertEquals("2", session.sessionVars["armor"])

        val sent = LinkedBlockingQueue<String>()
        // The engine shares the loaded data, so its aliases and triggers are the ones just loaded.
        val engine = engineOf(session, sent)
        // `$1` is the first argument and `$10` the tenth; `$1` does not eat into `$10`.
        assertEquals(listOf("say a j", "say a b c d e f g h i j"), engine.expandAlias("ten a b c d e f g h i j"))

        val start = System.nanoTime()
        engine.runTriggers("Orc hits you for 5")
        // The poll waits up to 5 s because the line goes out only after the #wait.
        assertEquals("say Orc did 7", sent.poll(5, TimeUnit.SECONDS))
        val waitedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)
        assertTrue(waitedMs >= 300, "the #wait 0.3 held the last line back only ${waitedMs}ms")
        // #math writes its result into the session variables, not only into the sent line.
        assertEquals("7", session.sessionVars["dmg"])

        val notes = mutableListOf<String>()
        // #timer reaches the engine through the controlTimerByName callback. The once timer then
        // sends rest through the engine's send function, and an empty notes list means no error
        // was reported.
        CommandProcessor.processGroup(listOf("#timer start regen"), emptyList(), session.sessionVars, session.msdp,
            { sent.add(it) }, { notes += it }, engine::controlTimerByName)
        assertEquals("rest", sent.poll(5, TimeUnit.SECONDS))
        assertEquals(emptyList<String>(), notes)
        val guard = loaded.timers.single { it.name == "guard" }
        // Name lookup ignores case: GUARD finds guard.
        assertTrue(engine.controlTimerByName("start", "GUARD"))
        assertTrue(engine.isTimerRunning(guard.id))
        assertTrue(engine.controlTimerByName("stop", "guard"))
        assertFalse(engine.isTimerRunning(guard.id))
        // An unknown name gives false instead of throwing.
        assertFalse(engine.controlTimerByName("start", "nosuch"))
        val never = Timer(name = "never", intervalSec = 0, type = "repeat", commands = "look", enabled = false)
        // A repeat with no interval is not started, and starting it does not throw.
        engine.startTimer(never)
        assertFalse(engine.isTimerRunning(never.id))
    }

    @Test
    fun `a Lua alias in a trigger or timer body runs when its group runs, at every firing`() {
        val session = session()
        val engine = engineOf(session, LinkedBlockingQueue())
        val luaSaw = LinkedBlockingQueue<String>()
        // With this engine in place, commands starting with luacmd go to Lua instead of being
        // sent.
        engine.luaEngine = luaTaking(luaSaw)
        engine.data.triggers += Trigger(name = "go", pattern = "go", commands = "#wait 0.3; luacmd after",
            enabled = true, caseSensitive = false)
        // It repeats every second, so the two later polls show it hands luacmd tick to Lua at each
        // firing.
        val tick = Timer(name = "tick", intervalSec = 1, type = "repeat", commands = "luacmd tick")
        engine.runTriggers("go")
        engine.startTimer(tick)
        // Neither runs at once: the trigger's alias waits out its #wait, the timer's its firings.
        assertEquals(null, luaSaw.peek())
        assertEquals("luacmd after", luaSaw.poll(5, TimeUnit.SECONDS))
        assertEquals("luacmd tick", luaSaw.poll(5, TimeUnit.SECONDS))
        assertEquals("luacmd tick", luaSaw.poll(5, TimeUnit.SECONDS))
        // Stopped here because it would otherwise keep firing on the session's executor after the
        // test.
        engine.stopTimer(tick.id)
    }

    @Test
    fun `a fired one-shot timer no longer counts as running, in scripts or in Lua`() {
        val session = session()
        // Waits for a task due at once, as when another thread runs it before schedule returns.
        val eager = object : ScheduledThreadPoolExecutor(2) {
            override fun schedule(r: Runnable, delay: Long, unit: TimeUnit): ScheduledFuture<*> =
                super.schedule(r, delay, unit).also { if (delay == 0L) it.get() }
        }
        try {
            // Built with the eager executor, so a zero-delay timer has already fired by the time
            // startTimer returns.
            val engine = ScriptEngine({}, {}, session.sessionVars, session.msdp, eager, Main.get()) {}
            val once = Timer(name = "once", intervalSec = 0, type = "once", commands = "rest")
            engine.startTimer(once)
            // Even when the firing finished before startTimer returned, the timer is not reported
            // as running.
            assertFalse(engine.isTimerRunning(once.id))
        } finally {
            // Placed in finally, so the pool's threads are shut down even when the assertion
            // fails.
            eager.shutdownNow()
        }
        val lua = LuaEngine({}, {}, session.msdp, session.sessionVars, session.scriptExecutor, Main.get())
        // runExpression gives null when the chunk ran without error; the loop schedules three
        // zero-delay timers.
        assertEquals(null, lua.runExpression("for i = 1, 3 do mud.timer(0, function() end) end"))
        // The single script thread runs the three due timers before this task.
        session.scriptExecutor.submit {}.get()
        // Fired one-shot timers drop out of Lua's count as well.
        assertEquals(0, lua.timerCount)
    }

    @Test
    fun `an alias Lua took sends nothing and a #wait in an alias body is scheduled, not sent`() {
        val session = session()
        val engine = engineOf(session, LinkedBlockingQueue())
        engine.data.aliases += Alias(name = "slow", alias = "slow", commands = "first; #wait 1; second", enabled = true)
        val luaSaw = mutableListOf<String>()
        engine.luaEngine = luaTaking(luaSaw)
        val sent = mutableListOf<String>()
        val delays = mutableListOf<Long>()
        val deferred = mutableListOf<() -> Unit>()
        // Runs one line as typed, with no arguments, and collects sends without their line ending.
        fun run(line: String) = CommandProcessor.process(line, emptyList(), session.sessionVars, session.msdp,
            { sent += it.removeSuffix("\r\n") }, {})
        // Both hooks stay set until the finally block removes them, so they don't carry into later
        // tests.
        CommandProcessor.aliasExpander.set(engine::expandAlias)
        // Records each delay and keeps the action instead of running it, so the test decides when
        // deferred bodies run.
        CommandProcessor.bodyScheduler.set { ms, action -> delays += ms; deferred += action }
        try {
            run("luacmd now")
            assertEquals(listOf("luacmd now"), luaSaw)
            // A line that Lua claimed is not also sent.
            assertEquals(emptyList<String>(), sent)

            run("slow")
            // Only the part before #wait goes out at once; second waits in a deferred action.
            assertEquals(listOf("first"), sent)
            run("#if {1 == 1} {slow}")
            // An alias reached through an #if body is expanded and delayed the same way.
            assertEquals(listOf("first", "first"), sent)
            // #wait 1 is scheduled as 1000 ms.
            assertEquals(listOf(1000L, 1000L), delays)
            // Running the kept actions sends the deferred part of both alias runs.
            deferred.forEach { it() }
            assertEquals(listOf("first", "first", "second", "second"), sent)
        } finally {
            CommandProcessor.aliasExpander.remove()
            CommandProcessor.bodyScheduler.remove()
        }
    }

    @Test
    fun `migrations rewrite a bare wait once and leave a wait inside text alone`() {
        val session = session()
        val data = ScriptData().apply {
            // A bare wait used as a command is rewritten, also inside an #if body. The trigger's
            // wait sits inside say text and must stay. The timer mixes a bare wait with one
            // already written as #wait, across newlines.
            aliases += Alias(name = "a", alias = "a", commands = "north;wait 2;#if {@x > 1} {wait 3}", enabled = true)
            triggers += Trigger(name = "t", pattern = "x", commands = "say I'll wait 5 min", enabled = true, caseSensitive = false)
            timers += Timer(name = "tm", intervalSec = 60, type = "repeat", commands = "wait 1.5\n#wait 3\nlook")
        }
        ScriptStore.save(session.charName, data, session.persistenceKeySuffix())

        // runAll returns 2 on this first run and 0 once nothing is left to rewrite.
        assertEquals(2, Migrations.runAll())
        val after = ScriptStore.load(session.charName, session.persistenceKeySuffix())
        assertEquals("north;#wait 2;#if {@x > 1} {#wait 3}", after.aliases.single().commands)
        assertEquals("say I'll wait 5 min", after.triggers.single().commands)
        assertEquals("#wait 1.5\n#wait 3\nlook", after.timers.single().commands)

        // The raw value stored under ScriptStore's key, compared before and after a second run to
        // show that a rerun changes nothing.
        val key = "tools_${session.charName}_${session.persistenceKeySuffix()}"
        val stored = Prefs.get().getString(key)
        assertEquals(0, Migrations.runAll())
        assertEquals(stored, Prefs.get().getString(key))
    }
}
