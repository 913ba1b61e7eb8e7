/*
 * Drives CommandProcessor directly, using a GameSession that never connects. Lines that would be
 * sent and notes that would be shown are collected in lists and then compared. The tests cover the
 * directives of the typed-command language, a #wait inside a loop, the notes given for harmless
 * mistakes, and the editor's serialize and parse round trip. Each test starts from a fresh
 * in-memory Prefs store.
 */
package com.bravitix.client

import java.net.ServerSocket
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The typed-command language, and the editor rules that write it. */
class CommandLanguageTest {
    private lateinit var session: GameSession
    private val sent = mutableListOf<String>()
    private val notes = mutableListOf<String>()

    @BeforeEach
    fun setUp() {
        // A fresh store keeps settings written by other tests out of this session.
        Prefs.install(InMemoryKeyValueStore())
        // A port nothing listens on; the session never connects.
        session = GameSession("Tester", "pw", "127.0.0.1", ServerSocket(0).use { it.localPort })
    }

    /** Runs lines as a body runs them: `#if` chains grouped, each group processed. */
    private fun type(vararg lines: String, captures: List<String> = emptyList()) {
        // Grouping lets #elseif and #else lines join the #if before them, as on the #if line
        // below; processed alone, they would have no chain to belong to.
        for (group in CommandProcessor.groupIfChains(lines.toList())) {
            // Sent text has its trailing CRLF removed so assertions compare bare commands; the
            // last argument lets #timer reach the session's script engine by name.
            CommandProcessor.processGroup(
                group, captures, session.sessionVars, session.msdp,
                { sent += it.removeSuffix("\r\n") }, { notes += it }, session.scriptEngine::controlTimerByName
            )
        }
    }

    @Test
    fun `each directive of the typed-command language does its job`() {
        // 75 - 25 stores hp as 50, which fails the > 60 test and passes the > 40 test, so the
        // chain sends "say mid".
        session.msdp["HEALTH"] = "75"
        type("#3 look")
        type("#var target orc", "kill @target")
        type("#math hp @msdp.HEALTH - 25")
        type("#if {@hp > 60} {say high}", "#elseif {@hp > 40} {say mid}", "#else {say low}")
        // n counts 0, 1, 2, 3 and the loop sends step 1 to step 3, leaving n at 3 for the later
        // loop.
        type("#var n 0", "#while {@n < 3} {#math n @n + 1; step @n}")
        type("#switch {@target} {#case {elf} {say elf}; #case {orc} {say orc}; #default {say who}}")
        type("#foreach {sword;shield} {item} {get @item}")
        // $1 and $2 pick the trailing arguments in order, so the format builds "hello, world".
        type("#format {msg} {\$2, \$1} {world} {hello}")
        // Eleven captures: %10 and %11 are whole numbers, not %1 followed by a digit.
        type("say %1 %10 %11 %12 100%99999999999", captures = ('a'..'k').map { "cap$it" })
        // A bare number is no comparison: the condition is false.
        type("#if {1} {say bare}")
        // A keyword right before its brace, a #break in a loop's #if, a nested #if in a chain's branch.
        type("#while{@n < 9} {#math n @n + 1; #if {@n == 5} {#break}; step @n}")
        // The loop above starts from n = 3, sends step 4, then breaks when n reaches 5. With n at
        // 5 and target orc the nested #if sends "say nested", and the #else is skipped.
        type("#if {@n == 5} {#if {@target == orc} {say nested}}", "#else {say other}")
        // In the capture line, %1, %10 and %11 give capa, capj and capk. %12 has no capture and
        // stays as typed, and so does the over-long number after 100%.
        assertEquals(
            listOf(
                "look", "look", "look", "kill orc", "say mid", "step 1", "step 2", "step 3",
                "say orc", "get sword", "get shield", "say capa capj capk %12 100%99999999999",
                "step 4", "say nested"
            ), sent
        )
        assertEquals("50", session.sessionVars["hp"])
        assertEquals("hello, world", session.sessionVars["msg"])
        assertEquals(emptyList<String>(), notes)
        session.sessionVars.clear()
        // #var with no arguments lists the variables as notes. After the first note, each name is
        // cut from between '@' and the next space, and the names come out alphabetical regardless
        // of case.
        type("#var gamma 3", "#var Beta 2", "#var alpha 1", "#var")
        assertEquals(listOf("alpha", "Beta", "gamma"), notes.drop(1).map { it.substringAfter('@').substringBefore(' ') })
        // $1 takes the first word of the typed argument, and $99999999999 is too large to be an
        // argument index, so it is left as typed.
        session.scriptEngine.data.aliases += Alias(name = "", alias = "pay", commands = "give $1 $99999999999", enabled = true)
        assertEquals(listOf("give bulma $99999999999"), session.scriptEngine.expandAlias("pay bulma"))
    }

    @Test
    fun `a wait in a loop's branch holds the loop until the branch has run`() {
        val pending = mutableListOf<() -> Unit>()
        // With this scheduler, #wait appends its continuation to pending instead of waiting; the
        // loop below runs the queued actions in order until none remain.
        CommandProcessor.bodyScheduler.set { _, action -> pending += action }
        try {
            type("#foreach {a;b} {x} {#if {@x != c} {#wait 1; get @x}; drop @x}")
            while (pending.isNotEmpty()) pending.removeAt(0)()
        } finally {
            // Removed in finally so a failing assertion can't leave the queuing scheduler behind
            // for later tests.
            CommandProcessor.bodyScheduler.remove()
        }
        // "drop a" comes after "get a", and b starts only after a's branch is done, which shows
        // the loop waits for the branch.
        assertEquals(listOf("get a", "drop a", "get b", "drop b"), sent)
    }

    @Test
    fun `harmless mistakes give a note or a safe value and send nothing`() {
        // Division by zero stores "0" and adds no note; the three notes come from the other three
        // lines.
        type("#math x 1/0")
        type("#break")
        type("#foreach {a;b} {item}")
        type("#timer start nosuch")
        assertEquals("0", session.sessionVars["x"])
        assertEquals(3, notes.size, "notes: $notes")
        assertTrue(notes[0].contains("#break outside"), notes[0])
        assertTrue(notes[1].startsWith("[#foreach] usage"), notes[1])
        assertTrue(notes[2].startsWith("No timer named 'nosuch'"), notes[2])
        assertEquals(emptyList<String>(), sent)
    }

    @Test
    fun `editor round trip keeps a multi-line body`() {
        // A body with newlines and a #wait is reparsed and reserialized three times, so any drift
        // in the round trip would show up.
        val body = "north\n#wait 1\nsouth"
        var src = AdvancedEditorSupport.serializeAlias("go", body)
        repeat(3) {
            val parsed = AdvancedEditorSupport.parseAlias(src)
            assertEquals("go", parsed.head)
            assertEquals(body, parsed.body)
            src = AdvancedEditorSupport.serializeAlias(parsed.head!!, parsed.body!!)
        }
        assertEquals("eat\ndrink", AdvancedEditorSupport.parseTrigger(AdvancedEditorSupport.serializeTrigger("^You hunger", "eat\ndrink")).body)
        assertEquals("look", AdvancedEditorSupport.parseAlias(AdvancedEditorSupport.serializeAlias("l", "look")).body)
    }
}
