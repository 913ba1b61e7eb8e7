/*
 * Drives App() against the test's game server through the shared connect, menu, type and wait
 * helpers. It checks docked panes during a fight, the per-server feature switches, session
 * settings and custom themes, and that each choice reaches its store: DockStore, FeatureStore,
 * Prefs or CustomThemeStore. Most tests set App() as content, connect a character, and then
 * alternate UI clicks with waits for text or tags, since the server's answers arrive later.
 * Teardown clears the sessions and puts the CYBERPUNK theme back, so a theme picked by one test
 * does not carry into the next.
 */
package com.bravitix.desktop

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.bravitix.client.Alias
import com.bravitix.client.ChannelDetector
import com.bravitix.client.CustomChannel
import com.bravitix.client.CustomThemeStore
import com.bravitix.client.DragonballWish
import com.bravitix.client.FeatureStore
import com.bravitix.client.GameFeature
import com.bravitix.client.Prefs
import com.bravitix.client.SessionManager
import com.bravitix.stubs.GameServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test

/** Through App() against the stand-in game server: panes, features, session settings, themes. */
@OptIn(ExperimentalTestApi::class)
class PanesFeaturesThemesTest : GameServerTest(waitMillis = 15_000) {
    /**
     * Runs after every test. The theme tests change CT, so it is reset to CYBERPUNK, and
     * SessionManager.clear() drops the sessions that connect opened.
     */
    @AfterEach
    override fun closeSessions() { SessionManager.clear(); CT.setTheme(Themes.CYBERPUNK) }

    /**
     * Scrolls the tagged node into view before clicking, so switches further down a scrolling
     * dialog, such as the feature list, can be reached.
     */
    private fun ComposeUiTest.click(tag: String) = onNodeWithTag(tag).performScrollTo().performClick()

    /**
     * Fetches the matches instead of asserting, so it returns false rather than throwing when the
     * tag is absent. That lets it sit inside waitUntil both for a part appearing and for one going
     * away.
     */
    private fun ComposeUiTest.shown(tag: String) = onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun panesFillDuringAFightAndKeepTheirSlots() = runComposeUiTest {
        FeatureStore.save("Bulma", "127.0.0.1", server.port, setOf(GameFeature.STATS_TAB, GameFeature.AFFECTS_TAB))
        setContent { App() }
        connect("Bulma")
        // Opened in this order. After STATS moves left, the right slot is expected to hold TRACKER
        // and then AFFECTS, in the order they were opened.
        listOf("Stats pane", "Tracker pane", "Affects pane").forEach { menu(it) }
        // For a character at GameServer's starting 1,234,567 PL, the droid's 3,000 health falls in
        // three rounds: 1,234, 1,251 and 1,268 damage (punch, kick, punch). The drop is then 3,000
        // / 2 + 7 * 3 = 1,521 zenni.
        SessionManager.activeSession!!.send("kill droid\r\n")
        waitForText("Kills: 1 ")
        waitForText("Zenni: ")
        waitForText("punch: ")
        waitForText("vision")
        // Searched in the unmerged tree, where the tag of a node merged into its parent can still
        // be found.
        onNodeWithTag("move:STATS:LEFT", useUnmergedTree = true).performClick()
        val saved = newDockedPanels()
        DockStore.load("Bulma", "127.0.0.1_${server.port}", saved)
        assertEquals(listOf(DockPaneKind.STATS), saved.left.toList())
        assertEquals(listOf(DockPaneKind.TRACKER, DockPaneKind.AFFECTS), saved.right.toList())
        // Reset fight zeroes the tracker totals without a new fight, hence zero damage in zero
        // hits.
        onNodeWithText("Reset fight").performClick()
        waitForText("Dealt: 0 in 0 hits")
    }

    @Test
    fun featuresDefaultOffHereAndShowTheirPartsWhenOn() = runComposeUiTest {
        // The defaults depend on the host: every feature for the host in the second assert, and
        // none for 127.0.0.1.
        assertEquals(GameFeature.values().toSet(), FeatureStore.getDefaultFeatures(true))
        assertEquals(GameFeature.values().toSet(), FeatureStore.load("Anyone", "bravitix.com", 4000))
        assertEquals(emptySet<GameFeature>(), FeatureStore.load("Anyone", "127.0.0.1", 4000))
        // With the default channels off, a custom channel still catches its lines.
        val shout = CustomChannel(name = "Shout", patternString = "^\\[OOC:")
        assertEquals("custom_Shout", ChannelDetector.detectWithCustom("[OOC: Bob] hi", listOf(shout), emptyMap(), false))
        setContent { App() }
        connect("Yamcha")
        val s = SessionManager.activeSession!!
        s.scriptEngine.data.aliases.add(Alias(name = "", alias = "greet", commands = "say hi", enabled = true))
        s.send("ooc quiet\r\n")
        waitForText("[OOC: Yamcha] quiet")
        // With DEFAULT_CHANNELS off, the OOC line reaches the terminal but is not logged. The OOC
        // key must already exist, or !! throws.
        assertEquals(0, s.channelLogs["OOC"]!!.size)
        menu("Game features…")
        // Clicked one at a time from an all-off start, so eight clicks leave exactly eight
        // features on. Each click is saved at once, as the FeatureStore comparison shows.
        listOf(GameFeature.VITALS, GameFeature.DEFAULT_CHANNELS, GameFeature.QUICK_ACTIONS, GameFeature.FLAME_OVERLAY,
            GameFeature.DPS_TRACKER, GameFeature.ROOM_TAB, GameFeature.COMBO, GameFeature.DRAGONBALL_AUTO_WISH)
            .forEach { click("feature:${it.name}") }
        assertEquals(s.enabledFeatures, FeatureStore.load("Yamcha", "127.0.0.1", server.port))
        assertEquals(8, s.enabledFeatures.size)
        // Each part is found by its test tag; waitUntil keeps polling because a part appears only
        // after recomposition.
        listOf("vitals", "quick", "dps", "hotbar").forEach { waitUntil(timeoutMillis = 15_000) { shown(it) } }
        waitForText("greet")
        s.send("ooc loud\r\n")
        // Now that DEFAULT_CHANNELS is on, the same kind of line lands in the OOC log.
        waitUntil(timeoutMillis = 15_000) { s.channelLogs["OOC"]!!.size == 1 }
        s.send("kill droid\r\n")
        // The combo view appears once the fight fills COMBO_HISTORY, which GameServer sends as the
        // last five attacks.
        waitUntil(timeoutMillis = 15_000) { shown("combo") }
        click("wish")
        onNodeWithText("PL (+50k)").performClick()
        assertEquals(DragonballWish.PL, s.autoWishSelection)
        // The chosen wish is stored per character, host and port under the dball_wish_ prefix.
        assertEquals("PL", Prefs.get().getString("dball_wish_Yamcha_127.0.0.1_${server.port}", null))
        // Switching one feature off again hides its part and removes it from the saved set.
        click("feature:VITALS")
        waitUntil(timeoutMillis = 15_000) { !shown("vitals") }
        assertFalse(GameFeature.VITALS in FeatureStore.load("Yamcha", "127.0.0.1", server.port))
    }

    @Test
    fun flameShowsWhileAHalfbreedIsTransformed() = runComposeUiTest {
        // A separate server whose MSDP RACE is Halfbreed. Port 0 lets the system pick a free port,
        // and the server is closed at the end of the test.
        val halfbreeds = GameServer(0, "Halfbreed").start()
        FeatureStore.save("Gohan", "127.0.0.1", halfbreeds.port, setOf(GameFeature.FLAME_OVERLAY))
        setContent { App() }
        connect("Gohan", halfbreeds.port)
        assertFalse(shown("flame"))
        // GameServer answers the first powerup with the golden aura line, and answers powerdown
        // with the revert line, setting form back to 0.
        type("powerup")
        waitUntil(timeoutMillis = 15_000) { shown("flame") }
        type("powerdown")
        waitUntil(timeoutMillis = 15_000) { !shown("flame") }
        halfbreeds.close()
    }

    @Test
    fun sessionSettingsAreSaved() = runComposeUiTest {
        setContent { App() }
        connect("Tien")
        val s = SessionManager.activeSession!!
        menu("Session settings…")
        // Both switches flip from their defaults. The gag setting is stored per character, host
        // and port; the blank-line setting is stored once for all sessions.
        onNodeWithTag("gagPrompt").performClick()
        onNodeWithTag("collapseBlanks").performClick()
        assertFalse(s.gagPrompt)
        assertFalse(Prefs.get().getBoolean("gag_prompt_Tien_127.0.0.1_${server.port}", true))
        assertEquals(true, Prefs.get().getBoolean("pref_collapse_blanks", false))
        // Ungagged, the prompt reaches the terminal.
        s.send("look\r\n")
        // The prompt GameServer sends after each command starts with [Pl:. Only a match under the
        // terminal tag counts, not one in another pane.
        waitUntil(timeoutMillis = 15_000) {
            onAllNodes(hasText("[Pl:", substring = true) and hasAnyAncestor(hasTestTag("terminal"))).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun customThemesAreMadeCopiedAndPicked() = runComposeUiTest {
        // A name past 40 characters survives the JSON round trip and is found again.
        val long = CustomThemeStore.Spec("A".repeat(45), 10f, 0.5f, 200f, 0.9f, 90f, 0.7f, 1.2f, 0.8f, 0.9f)
        // The Spec survives toJson and fromJson unchanged, and find retrieves the saved Spec by
        // its 45-character name.
        assertEquals(long, CustomThemeStore.fromJson(CustomThemeStore.toJson(long)))
        CustomThemeStore.save(long)
        assertEquals(long, CustomThemeStore.find(long.name))
        // Deleted again so that only the themes made below are checked by loadAll.
        CustomThemeStore.delete(long.name)
        setContent { App() }
        onNodeWithText("Cancel").performClick()
        menu("Themes…")
        click("saveTheme")
        waitForText("A theme needs a name")
        onNodeWithTag("themeName").performTextInput("Sunset")
        click("saveTheme")
        waitUntil(timeoutMillis = 15_000) { shown("theme:Sunset") }
        // Saving also picks the new theme: CT leaves the CYBERPUNK accent, and the pick is stored
        // as custom: plus the name.
        assertNotEquals(Themes.CYBERPUNK.accent, CT.accent)
        assertEquals("custom:Sunset", Prefs.get().getString("ui_theme_id", null))
        click("copyOut")
        // Copy out fills the JSON field with the current theme.
        waitForText("\"name\": \"Sunset\"")
        onNodeWithTag("themeJson").performTextReplacement("not json")
        click("copyIn")
        // Unparseable text is refused, and no theme is added, as the loadAll check below confirms.
        waitForText("That is not a theme's JSON")
        onNodeWithTag("themeJson").performTextReplacement(CustomThemeStore.toJson(long.copy(name = "Imported")))
        click("copyIn")
        waitUntil(timeoutMillis = 15_000) { shown("theme:Imported") }
        // loadAll returns the themes in the order they were saved.
        assertEquals(listOf("Sunset", "Imported"), CustomThemeStore.loadAll().map { it.name })
        // Importing also picks the imported theme.
        assertEquals(ThemeStore.themeFor("custom:Imported"), CT.value)
    }

    @Test
    fun customThemeColoursThePrompt() = runComposeUiTest {
        // Prompt hue and saturation are passed by name; the Spec parameters not given keep their
        // defaults.
        val red = CustomThemeStore.Spec("Red prompt", 230f, 0.4f, 190f, 1f, promptHue = 0f, promptSat = 1f)
        CustomThemeStore.save(red)
        // Set before App starts, so the session opens in this theme.
        Prefs.get().putString("ui_theme_id", "custom:Red prompt")
        setContent { App() }
        connect("Chiaotzu")
        // The prompt's uncoloured part takes the theme's prompt colour.
        val promptColour = Color(CustomThemeStore.derive(red).terminalFg)
        waitUntil(timeoutMillis = 15_000) {
            onAllNodesWithTag("prompt").fetchSemanticsNodes().any { node ->
                node.config[SemanticsProperties.Text].any { t -> t.spanStyles.any { it.item.color == promptColour } }
            }
        }
        // Removed after the check, so neither the theme nor ui_theme_id is left for later tests.
        CustomThemeStore.delete(red.name)
        Prefs.get().remove("ui_theme_id")
    }
}
