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
import androidx.compose.ui.test.runComposeUiTest
import com.bravitix.client.Alias
import com.bravitix.client.InMemoryKeyValueStore
import com.bravitix.client.Main
import com.bravitix.client.Prefs
import com.bravitix.client.SessionManager
import com.bravitix.stubs.GameServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** App() with the real client against the stand-in game server on a free local port. */
@OptIn(ExperimentalTestApi::class)
class AppTest {
    companion object {
        private lateinit var server: GameServer

        @JvmStatic @BeforeAll
        fun start() {
            Prefs.install(InMemoryKeyValueStore())
            Main.install(SwingMainHandler())
            server = GameServer(0).start()
        }

        @JvmStatic @AfterAll
        fun stop() = server.close()
    }

    @AfterEach
    fun closeSessions() = SessionManager.clear()

    private fun ComposeUiTest.waitForText(text: String, count: Int = 1) = waitUntil(timeoutMillis = 10_000) {
        onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size >= count
    }

    private fun ComposeUiTest.connect(name: String) {
        onNodeWithTag("name").performTextInput(name)
        onNodeWithTag("password").performTextInput("pw")
        onNodeWithTag("host").performTextReplacement("127.0.0.1")
        onNodeWithTag("port").performTextReplacement("${server.port}")
        onNodeWithTag("connect").performClick()
        waitForText("Welcome, $name!")
    }

    private fun ComposeUiTest.type(text: String) {
        onNodeWithTag("input").performTextInput(text)
        onNodeWithTag("input").performKeyInput { pressKey(Key.Enter) }
    }

    @Test
    fun connectShowsTheGamesLines() = runComposeUiTest {
        setContent { App() }
        connect("Goku")
        waitForText("Exits: north south")
    }

    @Test
    fun typedCommandsReachTheGame() = runComposeUiTest {
        setContent { App() }
        connect("Krillin")
        SessionManager.activeSession!!.scriptEngine.data.aliases.add(Alias(name = "", alias = "greet", commands = "say hi $1", enabled = true))
        type("say hello")
        waitForText("Krillin says, 'hello'")
        type("greet all")
        waitForText("Krillin says, 'hi all'")
        type("#3 say again")
        waitForText("Krillin says, 'again'", 3)
        type("#if {1} {say yes}")
        waitForText("Krillin says, 'yes'")
    }

    @Test
    fun secondCharacterGetsItsOwnTab() = runComposeUiTest {
        setContent { App() }
        connect("Gohan")
        onNodeWithText("☰ Menu").performClick()
        onNodeWithText("Connect…").performClick()
        connect("Trunks")
        assertEquals(1, SessionManager.activeIndex)
        onNodeWithTag("tab:Gohan", useUnmergedTree = true).performClick()
        // The status bar names the active character (the test runs off the main thread, so the
        // connect callback may come before the listener: the status is not checked here).
        waitForText("Gohan: ")
        assertEquals(0, SessionManager.activeIndex)
    }

    @Test
    fun badPortShowsAnErrorNotACrash() = runComposeUiTest {
        setContent { App() }
        onNodeWithTag("port").performTextReplacement("")
        onNodeWithTag("connect").performClick()
        waitForText("Port must be a number")
        assertEquals(0, SessionManager.sessions.size)
    }
}
