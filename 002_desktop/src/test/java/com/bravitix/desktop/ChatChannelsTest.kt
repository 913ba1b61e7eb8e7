/*
 * Drives App() against the class's game server to check the chat panel: tell routing into the Tell
 * tab and per-partner tabs, unread counts, drafts, custom channels with command prefixes, popups,
 * alerts and desktop notifications. Most tests run inside ComposeUiTest and wait on semantic tags
 * such as "chat:Tell" or "partner:Bulma". The last test instead builds a SessionView on the Swing
 * thread and polls it directly. Notifications go to DesktopNotificationSink for the whole class,
 * and after each test both the sessions and the recorded notifications are cleared.
 */
package com.bravitix.desktop

import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.bravitix.client.ChannelPrefs
import com.bravitix.client.ChannelStore
import com.bravitix.client.Notifications
import com.bravitix.client.SessionManager
import com.bravitix.client.UserColorStore
import com.bravitix.client.FeatureStore
import com.bravitix.client.GameFeature
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import javax.swing.SwingUtilities

/** The chat panel, the channel settings, popups and notifications, through App() against the stand-in server. */
@OptIn(ExperimentalTestApi::class)
class ChatChannelsTest : GameServerTest() {
    companion object {
        /**
         * Installed once before any test runs, so every notification the client raises is recorded
         * in DesktopNotificationSink.shown.
         */
        @JvmStatic @BeforeAll
        fun start() = Notifications.install(DesktopNotificationSink)
    }

    /**
     * Extends the base cleanup so a notification from one test cannot spoil the single-entry check
     * in unreadCountsPastTheLogCap.
     */
    @AfterEach
    override fun closeSessions() {
        SessionManager.clear()
        DesktopNotificationSink.shown.clear()
    }

    /**
     * The tab label carries the unread count, so "Tell (1)" waits for one unread message, while
     * "Tell" with an exact match waits until the count is gone.
     */
    private fun ComposeUiTest.waitForTab(channel: String, label: String, substring: Boolean = false) = waitUntil(timeoutMillis = 10_000) {
        onAllNodes(hasTestTag("chat:$channel") and hasText(label, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    /** The default channels are routed only while their feature is on (off for other hosts). */
    private fun ComposeUiTest.connectWithChannels(name: String) {
        // Saved before setContent and connect so the new session starts with the default channels
        // routed.
        FeatureStore.save(name, "127.0.0.1", server.port, setOf(GameFeature.DEFAULT_CHANNELS))
        setContent { App() }
        connect(name)
    }

    @Test
    fun tellLandsInItsTabAndPartnerTab() = runComposeUiTest {
        connectWithChannels("Bardock")
        type("tell bulma hi")
        // The server's reply is the one unread message; opening the tab next clears the count.
        waitForTab("Tell", "Tell (1)")
        onNodeWithTag("chat:Tell").performClick()
        waitForTab("Tell", "Tell")
        // A partner's tab starts the reply line.
        onNodeWithTag("partner:Bulma").performClick()
        // Clicking a partner fills chatInput with "tell Bulma ", so typing "again" there sends
        // "tell Bulma again".
        waitUntil { onAllNodes(hasTestTag("chatInput") and hasText("tell Bulma ")).fetchSemanticsNodes().isNotEmpty() }
        type("again", "chatInput")
        waitForText("Got it: again")
        onAllNodesWithTag("speaker:Bulma").onFirst().performClick()
        onNodeWithTag("pick:3").performClick()
        assertEquals(SPEAKER_PALETTE[3].toArgb(), UserColorStore.getOverrideArgb("127.0.0.1", "Bulma"))
        assertEquals(SPEAKER_PALETTE[3].toArgb(), UserColorStore.getRecentColors("127.0.0.1").first())
    }

    @Test
    fun tellPartnersKeepTheirUnreadCountsDraftsAndPlace() = runComposeUiTest {
        // Waits until a node with the tag, and the text when one is given, exists; with gone set,
        // it waits until no such node exists.
        fun ComposeUiTest.waitFor(tag: String, text: String? = null, gone: Boolean = false) = waitUntil(timeoutMillis = 10_000) {
            val node = if (text == null) hasTestTag(tag) else hasTestTag(tag) and hasText(text)
            onAllNodes(node).fetchSemanticsNodes().isEmpty() == gone
        }
        connectWithChannels("Zarbon")
        type("tell bulma hi")
        waitForText("Got it: hi")
        onNodeWithTag("chat:Tell").performClick()
        onNodeWithTag("partner:Bulma").performClick()
        waitFor("chatInput", "tell Bulma ")
        // Leaves "half" as an unsent draft in Bulma's reply line, where it is expected again when
        // her thread is reopened.
        onNodeWithTag("chatInput").performTextInput("half")
        // With Bulma's thread open, only what Chichi and Krillin sent is unread: your own tells are read.
        type("tell chichi yo")
        waitForText("Got it: yo")
        type("tell krillin hey")
        // Chichi's and Krillin's replies arrive while Bulma's thread is open, so each of them gets
        // one unread message.
        waitFor("partner:Krillin", "Krillin (1)")
        waitFor("partner:Chichi", "Chichi (1)")
        onNodeWithTag("partner:Chichi").performClick()
        // Opening Chichi's thread clears only her count, and Krillin's stays at 1.
        waitFor("partner:Chichi", "Chichi")
        waitFor("partner:Krillin", "Krillin (1)")
        onNodeWithTag("partner:Bulma").performClick()
        waitFor("chatInput", "tell Bulma half")
        onNodeWithTag("hide:Chichi").performClick()
        // Hiding removes Chichi's tab, and the new tell to her below brings it back.
        waitFor("partner:Chichi", gone = true)
        type("tell chichi back")
        waitFor("partner:Chichi")
    }

    @Test
    fun channelSettingsAddACustomChannelAndAPrefix() = runComposeUiTest {
        connectWithChannels("Raditz")
        onNodeWithText("☰ Menu").performClick()
        onNodeWithText("Channels…").performClick()
        onNodeWithTag("addChannel").performClick()
        waitForText("The channel needs a name")
        onNodeWithTag("newName").performTextInput("Droid")
        // "(droid" leaves a regex group unclosed, so adding the channel is refused with "Bad
        // pattern".
        onNodeWithTag("newPattern").performTextInput("(droid")
        onNodeWithTag("addChannel").performClick()
        waitForText("Bad pattern")
        onNodeWithTag("newPattern").performTextReplacement("training droid")
        onNodeWithTag("addChannel").performClick()
        onNodeWithTag("prefix:OOC").performTextInput("ooc")
        onNodeWithTag("saveChannels").performClick()
        type("kill droid")
        // The substring match accepts any unread count on the Droid tab, which is tagged with the
        // custom_ prefix.
        waitForTab("custom_Droid", "Droid (", substring = true)
        // The line typed in chatInput is sent with the saved prefix, and the echo awaited next
        // carries the OOC tag.
        type("hello all", "chatInput")
        waitForText("[OOC: Raditz] hello all")
        val s = SessionManager.activeSession!!
        // single() also fails unless exactly one custom channel was saved.
        assertEquals("training droid", ChannelStore.load("Raditz", s.persistenceKeySuffix()).single().patternString)
        assertEquals("ooc", ChannelPrefs.load("Raditz", s.persistenceKeySuffix()).commandPrefixes["OOC"])
    }

    @Test
    fun tellPopsUpAndFadesAndAlertsShow() = runComposeUiTest {
        connectWithChannels("Nappa")
        // A one-second fade keeps the wait for the popup to disappear short.
        SessionManager.activeSession!!.popupFadeSeconds = 1
        type("tell vegeta yo")
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag("popup") and hasText("Got it: yo", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // The awaited text joins the character, the channel and its unread count.
        waitForText("Nappa · Tell (1)")
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("popup").fetchSemanticsNodes().isEmpty() }
        type("kill droid")
        waitForText("Hunger Low")
    }

    /** A flood of lines is too much for the UI test's frame clock, so this rule runs on the view alone. */
    @Test
    fun unreadCountsPastTheLogCap() {
        lateinit var view: SessionView
        fun until(cond: () -> Boolean) {
            // Fails through check after 60 seconds and polls every 50 ms until then.
            val end = System.currentTimeMillis() + 60_000
            while (!cond()) { check(System.currentTimeMillis() < end); Thread.sleep(50) }
        }
        FeatureStore.save("Turles", "127.0.0.1", server.port, setOf(GameFeature.DEFAULT_CHANNELS))
        // The session, its settings and the view's listener are wired on the Swing event thread,
        // and invokeAndWait returns only after that is done.
        SwingUtilities.invokeAndWait {
            val s = SessionManager.createAndActivate("Turles", "pw", "127.0.0.1", server.port)!!
            s.loadSettings()
            view = SessionView(s)
            s.uiListener = view.uiListener()
        }
        until { view.lines.any { "Welcome, Turles!" in it.raw } }
        // Sends 160 tells to Bulma and then one to Krillin; together with the replies this
        // overflows the 300-entry cap asserted below.
        runInput(view, "#160 tell bulma x")
        runInput(view, "tell krillin end")
        until { view.channelMessages["Tell"]?.lastOrNull()?.endsWith("Got it: end'") == true }
        // Unread messages per partner are the thread size minus tellSeenByPartner, and both Bulma
        // and Krillin come out at 1.
        SwingUtilities.invokeAndWait {
            assertEquals(300, view.session.channelLogs["Tell"]!!.size)
            assertEquals(300, view.channelMessages["Tell"]!!.size)
            // Each own tell marks the channel read, so one reply is unread in the tab and the notification alike.
            assertEquals(1, view.unreadFor("Tell"))
            // The dropped tells take Bulma's seen count down with them, so her last reply stays unread.
            assertEquals(
                mapOf("Bulma" to 1, "Krillin" to 1),
                listOf("Bulma", "Krillin").associateWith { tellThread(view, it).size - view.tellSeenByPartner[it]!! },
            )
            // Exactly one notification is recorded, and it shows the same count of 1.
            assertTrue(DesktopNotificationSink.shown.single().second.startsWith("Turles · Tell (1)"))
            // Marking the channel seen brings the unread count to 0 and withdraws the
            // notification.
            view.markChannelSeen("Tell")
            assertEquals(0, view.unreadFor("Tell"))
            assertTrue(DesktopNotificationSink.shown.isEmpty())
        }
    }
}
