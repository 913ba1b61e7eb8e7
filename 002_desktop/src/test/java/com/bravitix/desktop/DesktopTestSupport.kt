package com.bravitix.desktop

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import com.bravitix.client.InMemoryKeyValueStore
import com.bravitix.client.Main
import com.bravitix.client.Prefs
import com.bravitix.client.SessionManager
import com.bravitix.stubs.GameServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll

/** Fresh in-memory prefs and the Swing main handler, as the client needs them. */
internal fun installClient() { Prefs.install(InMemoryKeyValueStore()); Main.install(SwingMainHandler()) }

/** Helpers for tests that drive App(); each wait for text gives up after [waitMillis]. Sessions are closed after each test. */
@OptIn(ExperimentalTestApi::class)
abstract class AppUiTest(private val waitMillis: Long = 10_000) {
    /**
     * Each test ends with no open sessions, so the next one starts from the connect form.
     * Overrides must still call SessionManager.clear().
     */
    @AfterEach
    open fun closeSessions() = SessionManager.clear()

    /**
     * Passes once at least [count] nodes contain [text] as a substring. Use count 2 when a line is
     * expected in two places at once.
     */
    fun ComposeUiTest.waitForText(text: String, count: Int = 1) = waitUntil(timeoutMillis = waitMillis) {
        onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size >= count
    }

    /** Logs [name] in through the connect form against the game server on [port] and waits for the welcome. */
    fun ComposeUiTest.connect(name: String, port: Int) {
        onNodeWithTag("name").performTextInput(name)
        onNodeWithTag("password").performTextInput("pw")
        // Host and port are replaced rather than typed into, since typing appends to whatever the
        // field already holds.
        onNodeWithTag("host").performTextReplacement("127.0.0.1")
        onNodeWithTag("port").performTextReplacement("$port")
        onNodeWithTag("connect").performClick()
        waitForText("Welcome, $name!")
    }

    /** Types [text] into the field tagged [tag] and presses Enter. */
    fun ComposeUiTest.type(text: String, tag: String = "input") {
        onNodeWithTag(tag).performTextInput(text)
        onNodeWithTag(tag).performKeyInput { pressKey(Key.Enter) }
    }

    fun ComposeUiTest.menu(item: String) {
        onNodeWithText("☰ Menu").performClick()
        onNodeWithText(item).performClick()
    }
}

/** An [AppUiTest] whose class runs against one stand-in game server on a free local port, with a fresh client. */
@OptIn(ExperimentalTestApi::class)
abstract class GameServerTest(waitMillis: Long = 10_000) : AppUiTest(waitMillis) {
    companion object {
        lateinit var server: GameServer

        @JvmStatic @BeforeAll
        fun startServer() {
            // Prefs are installed once per class, so values written by one test are still there in
            // the next test of the same class.
            installClient()
            // Port 0 lets the system pick a free port; connect(name) reads it back from
            // server.port.
            server = GameServer(0).start()
        }

        @JvmStatic @AfterAll
        fun stopServer() = server.close()
    }

    fun ComposeUiTest.connect(name: String) = connect(name, server.port)
}
