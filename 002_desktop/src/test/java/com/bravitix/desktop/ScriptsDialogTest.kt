/*
 * Checks the scripts workspace dialog, its plugins tab and the Lua dialog through App(). It also
 * tests two pieces of logic without a UI: ScriptIo's export round trip, and the find-and-replace
 * and advanced-text helpers. Each test gets a new temporary folder through @TempDir, set as
 * SessionManager.defaultPluginDir before App starts and reset to null afterwards, so plugin files
 * from one test do not show up in another. The UI tests type commands to the game server and wait
 * for its replies, to show that the saved scripts run.
 */
package com.bravitix.desktop

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.bravitix.client.AdvancedEditorSupport
import com.bravitix.client.Alias
import com.bravitix.client.FindReplaceState
import com.bravitix.client.GameSession
import com.bravitix.client.ScriptStore
import com.bravitix.client.SessionManager
import com.bravitix.client.Timer
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** The scripts workspace, its plugins tab and the Lua dialog, opened from App's menu against the stand-in game server. */
@OptIn(ExperimentalTestApi::class)
class ScriptsDialogTest : GameServerTest() {
    @TempDir
    lateinit var dir: File

    /**
     * Runs before each test, once JUnit has filled dir, so sessions opened in the test use it as
     * their plugin folder.
     */
    @BeforeEach
    fun pluginDir() { SessionManager.defaultPluginDir = dir }

    @AfterEach
    override fun closeSessions() {
        SessionManager.clear()
        SessionManager.defaultPluginDir = null
    }

    /**
     * Clicks the tagged save button of whichever editor is open.
     */
    private fun ComposeUiTest.save() = onNodeWithTag("save").performClick()

    @Test
    fun workspaceScriptsRunInTheGameAndAreSaved() = runComposeUiTest {
        setContent { App() }
        connect("Vegeta")
        menu("Scripts…")
        onNodeWithText("+ Add alias").performClick()
        // Saving an alias with no name is refused first.
        save()
        waitForText("Alias name is empty")
        onNodeWithTag("head").performTextInput("hey")
        onNodeWithTag("body").performTextInput("say Here here")
        onNodeWithTag("find").performTextInput("here")
        // Case is ignored by default, so here matches both Here and here; Previous from the start
        // goes to the last of the two.
        onNodeWithText("Previous").performClick()
        waitForText("2/2")
        // Matching case leaves "Here" alone.
        onNodeWithTag("matchCase").performClick()
        // With case matched, only the lowercase here remains.
        waitForText("1/1")
        onNodeWithTag("replace").performTextInput("there")
        onNodeWithText("Replace all").performClick()
        onNodeWithTag("Advanced text").performClick()
        // The advanced text view shows the alias in #alias {name} {commands} form, with the
        // replacement applied.
        waitForText("#alias {hey} {say Here there}")
        save()
        waitForText("say Here there")

        onNodeWithText("Triggers").performClick()
        onNodeWithText("+ Add trigger").performClick()
        onNodeWithTag("Regex").performClick()
        onNodeWithTag("head").performTextInput("^Exits: (north")
        onNodeWithTag("body").performTextInput("say exits seen")
        save()
        // An unclosed group does not compile, so the save is refused until the pattern is
        // corrected.
        waitForText("Bad regex")
        // GameServer's look prints Exits: north south, so this trigger fires on every look.
        onNodeWithTag("head").performTextReplacement("^Exits: (north|south)")
        save()

        onNodeWithText("Timers").performClick()
        onNodeWithText("+ Add timer").performClick()
        onNodeWithTag("timerName").performTextInput("tock")
        // Replaced rather than typed into, so the field holds just 1 instead of 1 added to
        // existing text.
        onNodeWithTag("interval").performTextReplacement("1")
        onNodeWithTag("body").performTextInput("say tock")
        save()
        // After saving, the timer is shown as stopped until it is started.
        waitForText("▶ Start")

        onNodeWithText("Variables").performClick()
        onNodeWithText("+ Add variable").performClick()
        onNodeWithTag("varName").performTextInput("foe")
        onNodeWithTag("varValue").performTextInput("orc")
        save()
        waitForText("@foe")
        onAllNodesWithText("✕").onLast().performClick()

        type("hey")
        waitForText("Vegeta says, 'Here there'")
        type("look")
        waitForText("Vegeta says, 'exits seen'")
        // @foe is expanded to the variable's value before the command is sent.
        type("say @foe")
        waitForText("Vegeta says, 'orc'")
        type("#timer start tock")
        waitForText("Vegeta says, 'tock'")
        menu("Scripts…")
        onNodeWithText("Timers").performClick()
        waitForText("■ Stop")
        // The run button of a running timer stops it.
        onNodeWithTag("run:tock").performClick()
        waitForText("▶ Start")

        val s = SessionManager.activeSession!!
        // Reads what the dialog saved for this character and session key, separately from the live
        // engine.
        val stored = ScriptStore.load("Vegeta", s.persistenceKeySuffix())
        assertEquals(listOf("hey"), stored.aliases.map { it.alias })
        assertEquals(listOf(true), stored.triggers.map { it.isRegex })
        assertEquals(listOf("tock"), stored.timers.map { it.name })
        assertEquals("orc", stored.variables.single { it.name == "foe" }.value)
    }

    @Test
    fun pluginsTabDisablesEnablesAndDeletes() = runComposeUiTest {
        // One plugin with a single alias and one Lua file with a syntax error, both written before
        // connecting so the session loads them.
        File(dir, "walk.tt").writeText("#alias {ww} {say walking}")
        File(dir, "bad.lua").writeText("mud.alias(\"x\", function( end")
        setContent { App() }
        connect("Bulma")
        val engine = SessionManager.activeSession!!.scriptEngine
        menu("Scripts…")
        onNodeWithText("Plugins").performClick()
        waitForText("1 aliases")
        waitForText("error")
        onNodeWithTag("disable:walk.tt").performClick()
        waitForText("⏻ OFF — click to enable")
        // Disabling renames the file with an .off suffix and unloads its alias.
        assertTrue(File(dir, "walk.tt.off").exists())
        assertNull(engine.expandAlias("ww"))
        onNodeWithText("⏻ OFF — click to enable").performClick()
        waitForText("1 aliases")
        assertEquals(listOf("say walking"), engine.expandAlias("ww"))
        // Clicks the second bin button; the confirmation text below checks that it belongs to
        // walk.tt.
        onAllNodesWithText("🗑")[1].performClick()
        waitForText("Delete walk.tt?")
        onNodeWithText("Delete").performClick()
        waitUntil(timeoutMillis = 10_000) { !File(dir, "walk.tt").exists() }
        assertNull(engine.expandAlias("ww"))
    }

    @Test
    fun luaDialogReloadsThePlugins() = runComposeUiTest {
        setContent { App() }
        connect("Chichi")
        menu("Lua…")
        // The folder is still empty here; hi.lua is written afterwards, and only Reload all picks
        // it up.
        waitForText("0 files loaded")
        File(dir, "hi.lua").writeText("mud.alias(\"hi\", function() mud.send(\"say lua hi\") end)")
        onNodeWithText("Reload all").performClick()
        waitForText("1 file loaded")
        onNodeWithText("Close").performClick()
        // A Lua alias after a #wait runs once the wait is over, not when the line is typed.
        type("say first; #wait 3; hi")
        waitForText("Chichi says, 'first'")
        // Checked right after first appears, before the wait is over.
        onNodeWithText("Chichi says, 'lua hi'", substring = true).assertDoesNotExist()
        waitForText("Chichi says, 'lua hi'")
    }

    @Test
    fun exportedPackKeepsADisabledTimer() {
        // A session built without connecting, on port 1, is enough to fill and export its script
        // data.
        val a = GameSession("Piccolo", "", "127.0.0.1", 1)
        a.scriptEngine.data.aliases.add(Alias(name = "", alias = "k", commands = "kill", enabled = false))
        a.scriptEngine.data.timers.add(Timer(name = "t", intervalSec = 5, type = "once", commands = "x", enabled = false))
        // Packed to indented JSON text and parsed again, so the check covers the text form, not
        // just the object.
        val pack = JSONObject(ScriptIo.pack(a).toString(2))
        assertEquals(a.scriptEngine.data.timers.toList(), ScriptIo.parseTimers(pack.optJSONArray("timers")))
        assertEquals(a.scriptEngine.data.aliases.toList(), ScriptIo.parseAliases(pack.optJSONArray("aliases")))
    }

    @Test
    fun findReplaceAndAdvancedTextRules() {
        val find = FindReplaceState()
        // Matching ignores case, so Ab at 0 counts along with ab at 4 and at 7.
        find.setQuery("ab", "Ab xab ab")
        assertEquals(listOf(0, 4, 7), find.matches)
        // next() moves from the first match to the one at 4.
        assertEquals(4, find.next())
        // Replacing the active match at 4 gives Ab xZ ab; the returned 5 is 4 plus the length of
        // Z.
        assertEquals("Ab xZ ab" to 5, find.replaceActive("Ab xab ab", "Z"))
        // replaceAll returns the new text and the number of replacements: Ab and ab, which is 2.
        assertEquals("Z xZ Z" to 2, find.replaceAll("Ab xZ ab", "Z"))
        // A body with an unclosed brace yields no head.
        assertNull(AdvancedEditorSupport.parseAlias("#alias {k} {unbalanced").head)
    }
}
