/*
 * Exercises the scripting aids through App(): recording typed commands into an alias, the
 * selection wizards for aliases, triggers and channels, the script debug dialog, and the auto-buff
 * switch. One plain test drives WizardCodeGenerator and CommandProcessor without a UI. The UI
 * tests connect a character to the test's game server, then mix menu clicks, typed commands and
 * waits for the server's replies. ScriptDebug is global, so its listener is added once for the
 * class and its switches are turned off after each test, keeping the debug test's settings out of
 * the others.
 */
package com.bravitix.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.bravitix.client.Alias
import com.bravitix.client.ChannelPrefs
import com.bravitix.client.CommandProcessor
import com.bravitix.client.Prefs
import com.bravitix.client.ScriptDebug
import com.bravitix.client.SessionManager
import com.bravitix.client.WizardAction
import com.bravitix.client.WizardActionType
import com.bravitix.client.WizardCodeGenerator
import com.bravitix.client.WizardCondition
import com.bravitix.client.WizardConditionType
import com.bravitix.client.WizardPatternToken
import com.bravitix.client.WizardTriggerState
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** Recording, the selection wizards, script debug and auto-buff, through App() against the stand-in game server. */
@OptIn(ExperimentalTestApi::class)
class ScriptToolsTest : GameServerTest(waitMillis = 20_000) {
    companion object {
        @JvmStatic @BeforeAll
        fun start() = ScriptDebug.addListener(InlineDebugNotes)
    }

    @AfterEach
    override fun closeSessions() {
        SessionManager.clear()
        // The debug test turns both switches on; they are reset here.
        ScriptDebug.enabled = false
        ScriptDebug.inlineTerminal = false
    }

    @Test
    fun recordingIsSavedAsAnAliasThatRuns() = runComposeUiTest {
        setContent { App() }
        connect("Bulma")
        menu("Record commands")
        type("say one")
        waitForText("Bulma says, 'one'")
        type("say two")
        waitForText("Bulma says, 'two'")
        onNodeWithText("STOP").performClick()
        // The count is the number of commands typed while recording, two here.
        waitForText("2 commands captured")
        onNodeWithText("Save").performClick()
        // An empty keyword blocks the save with this message.
        waitForText("Keyword required")
        onNodeWithText("Keyword").performTextInput("both")
        onNodeWithText("Save").performClick()
        type("both")
        // Typing the keyword replays both recorded commands, so each say line appears again.
        waitForText("Bulma says, 'one'", 2)
        waitForText("Bulma says, 'two'", 2)
    }

    @Test
    fun selectionWizardsMakeAnAliasATriggerAndAChannel() = runComposeUiTest {
        // Held as Compose state so that setting it from the test recomposes the content and opens
        // the dialog. Closing the dialog sets it back to null.
        var wizard by mutableStateOf<Pair<WizardMode, String>?>(null)
        setContent {
            App()
            // Keyed on the active session, so a SessionView is built once connect has made a
            // session. view!! requires that wizard is set only after connect.
            val view = remember(SessionManager.activeSession) { SessionManager.activeSession?.let(::SessionView) }
            wizard?.let { (mode, text) -> SelectionWizardDialog(view!!, mode, text) { wizard = null } }
        }
        connect("Vegeta")
        // Two selected lines become two alias commands; waiting for the second say shows both ran.
        wizard = WizardMode.ALIAS to "say hi\nsay there"
        waitForText("Make alias from selection")
        onNodeWithText("Keyword").performTextInput("hello")
        onNodeWithText("Save").performClick()
        type("hello")
        waitForText("Vegeta says, 'there'")

        wizard = WizardMode.TRIGGER to "You learn kick."
        onNodeWithText("kick").performClick()
        onNodeWithText("‹This player (me)›").performClick()
        onNodeWithText("command").performTextInput("say learned %1")
        // The added condition starts with no name, so saving is refused until its variable name
        // and value are filled in.
        onNodeWithText("+ Condition").performClick()
        onNodeWithText("Save trigger").performClick()
        waitForText("Fix the issues above first")
        onNodeWithText("variable name").performTextInput("mood")
        onNodeWithText("variable value").performTextInput("calm")
        // Shows the result of the clicks above: kick became the capture (\w+), and the text around
        // it is quoted with \Q…\E.
        waitForText("Pattern: ^\\QYou learn \\E(\\w+)\\Q.\\E")
        onNodeWithText("Save trigger").performClick()
        // The condition is mood == calm, so the variable is set before the line that fires the
        // trigger.
        type("#var mood calm")
        // GameServer answers with You learn fly.; the trigger captures fly as %1 and sends say
        // learned fly.
        type("learn fly")
        waitForText("Vegeta says, 'learned fly'")

        // The channel is made from a word picked in the terminal, through its own selection menu.
        val line = onNode(hasText("You learn fly.") and hasAnyAncestor(hasTestTag("terminal")))
        // The double-click selects a word of that line, and the right-click opens the terminal's
        // menu for that selection.
        line.performMouseInput { doubleClick(center) }
        line.performMouseInput { rightClick(center) }
        onNodeWithText("✨ Make channel from selection").performClick()
        onNodeWithText("Add channel").performClick()
        // Adding with no name is refused; the suggested pattern is then replaced with one that
        // matches any learn line.
        waitForText("Channel name required")
        onNodeWithText("Channel name").performTextInput("Study")
        onNodeWithText("Pattern (regex, any case)").performTextReplacement("^You learn")
        onNodeWithText("Add channel").performClick()
        type("learn jump")
        // Its tab shows its lines (the own line counts as read).
        onNodeWithTag("chat:custom_Study").performClick()
        waitForText("You learn jump.", 2)
        val s = SessionManager.activeSession!!
        // The new channel is saved as visible in the character's channel prefs, under the
        // session's persistence key.
        assertTrue("custom_Study" in ChannelPrefs.load("Vegeta", s.persistenceKeySuffix()).visible)
    }

    @Test
    fun wizardPatternAndConditions() {
        // ME is replaced by the character's name, LITERAL text is escaped, and NUMBER, PLAYER and
        // ANYTHING each become a capture group, as the match below shows.
        val tokens = listOf(
            WizardPatternToken("me", WizardPatternToken.ME), WizardPatternToken(" gives (", WizardPatternToken.LITERAL),
            WizardPatternToken("5", WizardPatternToken.NUMBER), WizardPatternToken(") coins to ", WizardPatternToken.LITERAL),
            WizardPatternToken("Bob", WizardPatternToken.PLAYER), WizardPatternToken(": ", WizardPatternToken.LITERAL),
            WizardPatternToken("text", WizardPatternToken.ANYTHING),
        )
        // The command keeps %2 as written; CommandProcessor fills it from the captured values when
        // it runs.
        val actions = listOf(WizardAction(WizardActionType.SEND_COMMAND, mapOf("command" to "say hi %2")),
            WizardAction(WizardActionType.NOTIFICATION, mapOf("title" to "Paid")))
        val conditions = listOf(WizardCondition(WizardConditionType.VAR_EQUALS, mapOf("name" to "mood", "value" to "calm")),
            WizardCondition(WizardConditionType.VAR_GREATER, mapOf("name" to "hp", "value" to "10")))
        // With any, the conditions are joined with ||; with all, they are joined with &&.
        val state = WizardTriggerState(examples = emptyList(), tokens = tokens, actions = actions, conditions = conditions, conditionLogic = "any")
        val r = WizardCodeGenerator.generate(state, "Goku")
        // Literal text is escaped, the name stands in for "me", and a final "anything" takes the rest.
        val m = Regex(r.pattern).find("Goku gives (12) coins to Bob: thanks a lot")!!
        // The groups are 12 from NUMBER, Bob from PLAYER and the rest of the line from ANYTHING;
        // the ME token adds no group.
        assertEquals(listOf("12", "Bob", "thanks a lot"), m.groupValues.drop(1))
        // Because Goku is fixed in the pattern, another name at the start does not match.
        assertEquals(null, Regex(r.pattern).find("Vegeta gives (12) coins to Bob: x"))
        // The actions inside the #if braces are joined with ; and the notification becomes #note
        // {title}.
        assertEquals("#if {@mood == calm || @hp > 10} {say hi %2; #note {Paid}}", r.commands)
        assertEquals(emptyList<String>(), r.issues)
        // The guard holds as CommandProcessor reads it: either condition ("any").
        fun sent(vars: Map<String, String>) = mutableListOf<String>().also { out ->
            CommandProcessor.processGroup(listOf(r.commands), listOf("12", "Bob"), vars.toMutableMap(), emptyMap(), { out.add(it.trim()) }, {})
        }
        // hp 11 > 10 holds even though mood is sad; mood calm holds with hp 3; when neither holds,
        // nothing is sent.
        assertEquals(listOf("say hi Bob"), sent(mapOf("mood" to "sad", "hp" to "11")))
        assertEquals(listOf("say hi Bob"), sent(mapOf("mood" to "calm", "hp" to "3")))
        assertEquals(emptyList<String>(), sent(mapOf("mood" to "sad", "hp" to "3")))
        assertEquals("#if {@mood == calm && @hp > 10} {say hi %2; #note {Paid}}", WizardCodeGenerator.generate(state.copy(conditionLogic = "all"), "Goku").commands)
        // A nameless condition is skipped and reported; the actions then run unguarded.
        val bad = WizardCodeGenerator.generate(state.copy(conditions = listOf(WizardCondition(WizardConditionType.VAR_EQUALS))), "Goku")
        // Without its params, the VAR_EQUALS condition is dropped and reported.
        assertEquals(listOf("Skipped condition with no variable name."), bad.issues)
        // Unguarded, the actions are joined by a newline rather than by the ; used inside #if.
        assertEquals("say hi %2\n#note {Paid}", bad.commands)
    }

    @Test
    fun scriptDebugTogglesAreKeptAndShownInline() = runComposeUiTest {
        setContent { App() }
        connect("Piccolo")
        SessionManager.activeSession!!.scriptEngine.data.aliases.add(Alias(name = "", alias = "greet", commands = "say hi", enabled = true))
        menu("Script debug…")
        val switches = onAllNodes(isToggleable())
        // By switch order in the dialog, index 0 is the main debug switch and index 2 the inline
        // one, as the two Prefs asserts show.
        switches[0].performClick()
        switches[2].performClick()
        assertTrue(Prefs.get().getBoolean("script_debug_enabled", false))
        assertTrue(Prefs.get().getBoolean("script_debug_inline", false))
        onNodeWithText("Close").performClick()
        type("greet")
        waitForText("Piccolo says, 'hi'")
        // With script_debug_inline on, the alias event appears as a line the test can wait for.
        waitForText("[Alias] alias 'greet' fired")
        // Reopened, the dialog lists the event too.
        menu("Script debug…")
        waitForText("[Alias] alias 'greet' fired", 2)
        onNodeWithText("Clear").performClick()
        // Clear empties the event list the dialog shows.
        onNodeWithText("0 events").assertExists()
    }

    @Test
    fun autoBuffSwitchStartsTheChecker() = runComposeUiTest {
        setContent { App() }
        connect("Tien")
        val session = SessionManager.activeSession!!
        // Waits for pride, which GameServer's BUFF_MASTERY sends alongside vision, to reach the
        // session's autoBuffSkills.
        waitUntil(timeoutMillis = 20_000) { "pride" in session.autoBuffSkills }
        menu("Auto-buff…")
        waitForText("pride")
        onAllNodes(isToggleable())[0].performClick()
        assertTrue(session.autoBuffEnabled)
        // The setting is stored as JSON under auto_buff_<name>_<persistence key> and is checked
        // here by substring.
        assertTrue(Prefs.get().getString("auto_buff_Tien_${session.persistenceKeySuffix()}", "")!!.contains("\"enabled\":true"))
        // The checker focuses the missing buff (the stand-in does not know the command).
        waitForText("Huh?!?")
        onAllNodes(isToggleable())[0].performClick()
        // Switching off stores enabled false in the same JSON.
        assertTrue(Prefs.get().getString("auto_buff_Tien_${session.persistenceKeySuffix()}", "")!!.contains("\"enabled\":false"))
    }
}
