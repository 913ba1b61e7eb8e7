package com.bravitix.desktop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.bravitix.client.Alias
import com.bravitix.client.SessionManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** App() with the real client against the stand-in game server on a free local port. */
@OptIn(ExperimentalTestApi::class)
class AppTest : GameServerTest() {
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
        // The alias goes straight into the session's script data. $1 takes the first argument:
        // "greet all" becomes "say hi all".
        SessionManager.activeSession!!.scriptEngine.data.aliases.add(Alias(name = "", alias = "greet", commands = "say hi $1", enabled = true))
        type("say hello")
        waitForText("Krillin says, 'hello'")
        type("greet all")
        waitForText("Krillin says, 'hi all'")
        // #3 sends the command three times, hence the 3 given to waitForText.
        type("#3 say again")
        waitForText("Krillin says, 'again'", 3)
        // The client evaluates #if, so only "say yes" reaches the game.
        type("#if {1 == 1} {say yes}")
        waitForText("Krillin says, 'yes'")
    }

    @Test
    fun terminalFollowsTheEndUnlessScrolledUp() = runComposeUiTest {
        setContent { App() }
        connect("Yajirobe")
        // These extra lines before the last one give the terminal something to scroll.
        repeat(3) { type("look") }
        type("say the end")
        val end = hasText("'the end'", substring = true) and hasAnyAncestor(hasTestTag("terminal"))
        fun endShown() = runCatching { onNode(end).assertIsDisplayed() }.isSuccess
        waitUntil(timeoutMillis = 10_000) { endShown() }
        // Larger text pushes the end down; the terminal follows it.
        repeat(8) { menu("Larger text") }
        waitUntil(timeoutMillis = 10_000) { endShown() }
        // Scrolled up, it stays put until sent back to the end.
        onNodeWithTag("terminal").performScrollToIndex(0)
        // This button exists only while the terminal is scrolled up.
        waitForText("⤓ Back to the end")
        onNodeWithText("⤓ Back to the end").performClick()
        waitUntil(timeoutMillis = 10_000) { endShown() }
    }

    @Test
    fun secondCharacterGetsItsOwnTab() = runComposeUiTest {
        setContent { App() }
        connect("Gohan")
        onNodeWithText("☰ Menu").performClick()
        onNodeWithText("Connect…").performClick()
        connect("Trunks")
        // The second connection is appended and made active, at index 1.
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
        // An empty port is rejected before any session is created.
        onNodeWithTag("port").performTextReplacement("")
        onNodeWithTag("connect").performClick()
        waitForText("Port must be a number")
        assertEquals(0, SessionManager.sessions.size)
    }
}
