/*
 * Runs whole sessions over local TCP. SessionManager creates and activates each GameSession, which
 * connects either to a GameServer started for each test or to a raw ServerSocket built inside a
 * test. A recording SessionUiListener and NotificationSink collect what reaches the UI. Posts to
 * Main run inline on the posting thread, and delayed posts run on daemon sleeper threads. Tests
 * poll with waitFor because everything arrives asynchronously, and tearDown ends every session and
 * restores the no-op handlers.
 */
package com.bravitix.client

import com.bravitix.stubs.GameServer
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** A game session through [SessionManager] and [GameSession] against the stand-in game server. */
class GameSessionServerTest {
    private lateinit var server: GameServer
    /**
     * Copy-on-write lists, because callbacks append from session threads while the test thread
     * reads.
     */
    private val lines = CopyOnWriteArrayList<String>()
    private val prompts = CopyOnWriteArrayList<String>()
    private val channels = CopyOnWriteArrayList<String>()
    private val msdpKeys = CopyOnWriteArrayList<String>()
    private val statuses = CopyOnWriteArrayList<Int?>()
    private val alerts = CopyOnWriteArrayList<String>()
    private val channelNotes = CopyOnWriteArrayList<String>()
    private val connects = AtomicInteger()
    private val disconnects = AtomicInteger()

    /**
     * Records the callbacks the assertions need; timer-state changes and notes are ignored.
     */
    private val listener = object : SessionUiListener {
        override fun onConnected() { connects.incrementAndGet() }
        override fun onDisconnected() { disconnects.incrementAndGet() }
        // A null status means no countdown; a number is the seconds left before a reconnect
        // attempt.
        override fun onReconnectStatus(secondsLeft: Int?) { statuses.add(secondsLeft) }
        override fun onLine(line: String) { lines.add(line) }
        override fun onMsdp(data: Map<String, String>) { msdpKeys.addAll(data.keys) }
        override fun onTimerStateChanged() {}
        override fun onChannelMessage(channel: String, message: String) { channels.add(channel) }
        override fun onPromptUpdated(prompt: String) { prompts.add(prompt) }
        override fun onNoteReceived(text: String) {}
    }

    @BeforeEach
    fun setUp() {
        // Posts run at once on the posting thread, in the order they are made.
        Main.install(object : MainHandler {
            // Running at once keeps callbacks in posting order and needs no event loop in the
            // test.
            override fun post(runnable: () -> Unit): Boolean { runnable(); return true }
            override fun postDelayed(delayMs: Long, runnable: () -> Unit): Boolean {
                // Each delayed post gets its own daemon thread, so a pending reconnect delay never
                // holds up the JVM. The thread check at the end of the reconnect test counts only
                // non-daemon threads.
                Thread { Thread.sleep(delayMs); runnable() }.apply { isDaemon = true }.start()
                return true
            }
        })
        Notifications.install(object : NotificationSink {
            override fun sendChannelNotification(sessionIndex: Int, charName: String, channel: String, message: String, unreadCount: Int) { channelNotes.add(channel) }
            override fun clearChannelNotification(sessionIndex: Int, channel: String) {}
            override fun sendAlertNotification(sessionIndex: Int, charName: String, alertType: String, body: String) { alerts.add(alertType) }
            override fun sendConnectionStatusNotification() {}
        })
        server = GameServer().start()
    }

    @AfterEach
    fun tearDown() {
        // Ends every session so no connection or reconnect outlives the test; the global handlers
        // are then put back to their no-op forms.
        SessionManager.clear()
        server.close()
        Main.install(NoopMainHandler)
        Notifications.install(NoopNotificationSink)
    }

    /**
     * A name already in use returns the existing session, so each test uses its own names. The
     * listener is set before loadSettings runs, and !! fails at once if no session comes back.
     */
    private fun open(name: String, port: Int = server.port): GameSession =
        SessionManager.createAndActivate(name, "secret", "127.0.0.1", port)!!.apply {
            uiListener = listener
            loadSettings()
        }

    private fun text() = lines.joinToString("")

    /**
     * The copy is taken under the list's own lock, because the session appends to it while the
     * test reads it.
     */
    private fun recent(s: GameSession) = synchronized(s.recentTerminalLines) { s.recentTerminalLines.toList() }

    /**
     * Compared before and after a test to show that sessions leave no non-daemon thread running.
     */
    private fun nonDaemonThreads() = Thread.getAllStackTraces().keys.filter { it.isAlive && !it.isDaemon }.toSet()

    /**
     * Polls every 20 ms; the time bound turns a hang into a failure that names what was awaited.
     */
    private fun waitFor(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    @Test
    fun `connects, logs in by itself and keeps the session`() {
        val s = open("goku")
        waitFor("login") { "Welcome, Goku!" in text() }
        assertFalse(s.connection.isDisconnected())
        assertSame(s, SessionManager.activeSession)
        // A second createAndActivate with the same name and another password returns the same
        // instance and adds no session.
        assertSame(s, SessionManager.createAndActivate("goku", "other", "127.0.0.1", server.port))
        assertEquals(1, SessionManager.sessions.size)
    }

    @Test
    fun `text reaches the listener, the prompt is held back and lines are wrapped into the emulator`() {
        val s = open("vegeta")
        // Prompt gagging is on and the emulator is 20 columns wide: the prompt then reaches
        // onPromptUpdated but not onLine, and long lines must wrap.
        s.gagPrompt = true
        s.emulator.mColumns = 20
        waitFor("login") { "Capsule Corp Lobby" in text() }
        waitFor("prompt") { prompts.any { it.contains("[Pl: 1,234,567/") } }
        assertFalse("[Pl: " in text())
        assertTrue("«Bienvenue à Capsule Corp»." in text())
        assertTrue("Capsule Corp Lobby" in recent(s))

        // The test waits on an empty task submitted to the script executor before it reads the
        // emulator's row counts.
        s.scriptExecutor.submit {}.get()
        val rows0 = s.emulator.screen.activeTranscriptRows
        val lines0 = lines.size
        assertTrue(rows0 > 0)
        s.send("look\r\n")
        waitFor("look") { lines.drop(lines0).any { "Exits:" in it } }
        s.scriptExecutor.submit {}.get()
        val lineFeeds = lines.drop(lines0).sumOf { l -> l.count { it == '\n' } }
        // More new transcript rows than line feeds means that wrapping at 20 columns added rows.
        assertTrue(s.emulator.screen.activeTranscriptRows - rows0 > lineFeeds)
    }

    @Test
    fun `msdp values arrive, arrays are split and alerts fire`() {
        val s = open("gohan")
        // Waits for both the name and LEARNED_SKILLS so the checks below don't race the MSDP
        // updates.
        waitFor("msdp") { s.msdp["CHARACTER_NAME"] == "Gohan" && s.msdp["LEARNED_SKILLS"] != null }
        assertEquals("Capsule Corp Lobby", s.msdp["ROOM_NAME"])
        // Array values are kept as one comma-joined string.
        assertEquals("vision,sanctuary", s.msdp["AFFECTS"])
        assertEquals(setOf("vision", "pride"), s.knownBuffSkills.toSet())
        assertEquals(setOf("punch", "kick"), s.learnedSkills.toSet())
        assertTrue("POWERLEVEL" in msdpKeys)

        s.send("kill droid\r\n")
        // After the fight at least three alerts arrive, and their set must be exactly these three
        // types.
        waitFor("alerts") { alerts.size >= 3 }
        assertEquals(setOf("Hunger Low", "Thirst Low", "Fatigue Critical"), alerts.toSet())
        waitFor("combo") { s.msdp["COMBO_HISTORY"] == "punch,kick,punch" }

        // terminal is sent after learn, so its answer showing up is the sign that the learn reply
        // has been handled before the skills are checked.
        s.send("learn kamehameha\r\nterminal\r\n")
        waitFor("learn") { recent(s).any { it.startsWith("Terminal:") } }
        assertEquals(setOf("punch", "kick", "kamehameha"), s.learnedSkills.toSet())
    }

    @Test
    fun `channels, tells, damage, kills and zenni are counted`() {
        val s = open("krillin")
        // Off by default on a host other than the game's own; the default channels need it.
        s.enabledFeatures = setOf(GameFeature.DEFAULT_CHANNELS)
        // Said, OOC and tell lines are routed to per-channel logs; the listener sees the channels
        // in arrival order.
        waitFor("login") { "Welcome, Krillin!" in text() }
        s.send("say hello\r\nooc hi all\r\ntell bulma hey\r\nkill droid\r\n")
        waitFor("zenni") { s.sessionStatTracker.snapshot().totalZenni > 0 }

        assertTrue(s.channelLogs["Say"]!!.single().endsWith("Krillin says, 'hello'"))
        assertTrue(s.channelLogs["OOC"]!!.single().endsWith("[OOC: Krillin] hi all"))
        assertEquals(2, s.channelLogs["Tell"]!!.size)
        assertEquals(listOf("Say", "OOC", "Tell", "Tell"), channels.toList())
        assertEquals(listOf("Bulma"), s.tellPartners.toList())
        // Only the Tell channel raised a notification; Say and OOC reached the listener without
        // one.
        assertEquals(listOf("Tell"), channelNotes.toList())

        val seen = recent(s)
        val dmg = s.damageTracker.snapshot()
        // Damage counts must equal the lines actually seen: hits out are "You ..." lines against
        // the droid, and hits in are lines containing "hits you. **".
        assertEquals(seen.count { it.startsWith("You ") && "droid. [" in it }, dmg.hitsOut)
        assertEquals(seen.count { "hits you. **" in it }, dmg.hitsIn)
        val stats = s.sessionStatTracker.snapshot()
        assertEquals(1, stats.totalKills)
        val drop = seen.single { it.endsWith("zenni drop!") }
        // The zenni total must equal the digits of the single drop line; for example, a drop line
        // whose only digits are 250 gives 250.
        assertEquals(drop.filter { it.isDigit() }.toLong(), stats.totalZenni)
    }

    @Test
    fun `a blank line before the prompt is collapsed in the text the window gets`() {
        // A fresh store with blank collapsing on and prompt gagging off for this character, so the
        // prompt also arrives as text.
        Prefs.install(InMemoryKeyValueStore())
        Prefs.get().putBoolean("pref_collapse_blanks", true)
        Prefs.get().putBoolean("gag_prompt_chiaotzu", false)
        // A server that sends one frame once the session has its listener.
        val raw = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        val listening = CountDownLatch(1)
        thread(isDaemon = true) {
            val sock = raw.accept()
            listening.await()
            sock.getOutputStream().write("Before blanks.\r\n\r\n[Pl: 1/2] ".toByteArray())
        }
        open("chiaotzu", raw.localPort)
        listening.countDown()
        waitFor("prompt") { "[Pl: 1/2]" in text() }
        // The empty line between the text and the prompt is dropped, so two CRLFs become one.
        assertEquals("Before blanks.\r\n[Pl: 1/2] ", text())
        raw.close()
    }

    @Test
    fun `an msdp update whose IAC and SE arrive in two reads ends before the text after it`() {
        val raw = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        val listening = CountDownLatch(1)
        thread(isDaemon = true) {
            val sock = raw.accept()
            listening.await()
            // WILL MSDP first: the client's DO MSDP answer shows it has read up to the lone IAC.
            val sb = byteArrayOf(-1, -6, 69, 1) + "ROOM_NAME".toByteArray() + 2 + "Lobby".toByteArray()
            // The update goes out with its lone closing IAC but not its last byte. The thread then
            // reads the client's three-byte reply before sending that byte together with the
            // following text, so the parser must hold the partial update across reads.
            sock.getOutputStream().write(byteArrayOf(-1, -5, 69) + sb + -1)
            sock.getInputStream().readNBytes(3)
            sock.getOutputStream().write(byteArrayOf(-16) + "After the update.\r\n".toByteArray())
        }
        val s = open("yajirobe", raw.localPort)
        listening.countDown()
        waitFor("text after the update") { "After the update." in text() }
        // The value arrived intact, and the text after the update was shown rather than taken into
        // it.
        assertEquals("Lobby", s.msdp["ROOM_NAME"])
        raw.close()
    }

    @Test
    fun `typed commands and the window size reach the server`() {
        val s = open("bulma")
        waitFor("login") { "Welcome, Bulma!" in text() }
        // The expected answer below carries height 50 from this call and width 80.
        s.sendNaws(132, 50)
        s.send("terminal\r\n")
        waitFor("terminal answer") { "Terminal: BraviTix-Android, 80x50, UTF-8." in text() }
    }

    @Test
    fun `a dropped connection reconnects and logs in again, close and clear end the sessions`() {
        // Threads alive before the test, so the final check looks only at threads this test
        // started.
        val before = nonDaemonThreads()
        val s = open("piccolo")
        waitFor("login") { "Welcome, Piccolo!" in text() }
        // quit makes the server drop the link. The session must reconnect and log in by itself,
        // which shows up as a second welcome line within 30 s.
        s.send("quit\r\n")
        waitFor("drop") { disconnects.get() >= 1 }
        waitFor("second login", 30_000) { lines.count { "Welcome, Piccolo!" in it } == 2 }
        assertTrue(connects.get() >= 1)
        // LEARNED_SKILLS is known only through REPORTABLE_VARIABLES, asked again on the new connection.
        s.send("learn ki blast\r\n")
        // The updated skill list arrives only if MSDP was set up again on the new connection.
        waitFor("msdp on the new connection") { s.msdp["LEARNED_SKILLS"] == "punch,kick,ki blast" }

        open("tien")
        waitFor("two connections") { server.connections == 2 }
        // Closing s by its index returns false here, and the server sees one connection end while
        // the other session stays.
        assertFalse(SessionManager.close(SessionManager.sessions.indexOf(s)))
        waitFor("server sees one session end") { server.connections == 1 }
        // clear ends the remaining session. The server count reaching 0 and no leftover non-daemon
        // threads show that both sessions were torn down.
        SessionManager.clear()
        assertTrue(SessionManager.sessions.isEmpty())
        waitFor("server sees both sessions end") { server.connections == 0 }
        waitFor("session threads end") { (nonDaemonThreads() - before).isEmpty() }
    }

    @Test
    fun `a refused connection schedules a retry without logging in`() {
        // The port comes from a socket that is closed at once, so nothing listens there and the
        // connect is refused.
        val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val s = open("yamcha", port)
        // A non-null status shows a retry countdown began; no connect callback and no text show no
        // login took place.
        waitFor("retry countdown") { statuses.any { it != null } }
        assertTrue(s.connection.isDisconnected())
        assertEquals(0, connects.get())
        assertTrue(lines.isEmpty())
    }

    @Test
    fun `a connection dropped by the server is noticed and retried`() {
        val s = open("tien")
        waitFor("login") { "Welcome, Tien!" in text() }
        // The server closes under a live session, which must notice the drop by itself.
        server.close()
        waitFor("drop") { disconnects.get() >= 1 && s.connection.isDisconnected() }
        // The first retry (after 5 s) is refused, so a second one is counted down from 10 s.
        waitFor("second retry", 20_000) { statuses.any { it != null && it > 5 } }
    }
}
