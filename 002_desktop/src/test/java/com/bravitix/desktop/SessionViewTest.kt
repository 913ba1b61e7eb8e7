/*
 * Tests SessionView's line handling and AnsiText.parse on small inputs. Text without a CRLF is
 * joined with what arrives next. An escape code split across lines colours the next line without
 * showing its tail. Charset and background codes add no visible text and do not change the
 * foreground.
 */
package com.bravitix.desktop

import androidx.compose.ui.graphics.Color
import com.bravitix.client.GameSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The rules the terminal rests on: continued lines, orphan escape tails. */
class SessionViewTest {
    private fun view(): SessionView {
        installClient()
        return SessionView(GameSession("Tester", "", "127.0.0.1", 1))
    }

    @Test
    fun unterminatedLineIsContinued() {
        val v = view()
        v.append("Hello wor")
        v.append("ld\r\nNext\r\n")
        v.append("Part")
        assertEquals(listOf("Hello world", "Next", "Part"), v.lines.map { it.raw })
        assertTrue(v.lastLineUnterminated)
    }

    @Test
    fun orphanTailColoursWithoutShowing() {
        val v = view()
        v.append("plain \u001b[\r\n31mred\r\n")
        assertEquals(3, v.lines[1].orphanTail)
        val text = AnsiText.parse(v.lines[1].raw, Color.White, v.lines[1].orphanTail)
        assertEquals("red", text.text)
        assertEquals(Color(0xFFCC3333), text.spanStyles.single().item.color)
        // Without an escape left open by an earlier line, a leading 5m stays plain text.
        assertEquals(0, view().apply { append("5m away\r\n") }.lines[0].orphanTail)
    }

    @Test
    fun charsetDesignationIsNotShown() {
        assertEquals("Lobby", AnsiText.parse("Lobby\u001b(B", Color.White).text)
    }

    @Test
    fun backgroundColourLeavesForegroundAlone() {
        val text = AnsiText.parse("\u001b[31;48;5;1mred", Color.White)
        assertEquals(Color(0xFFCC3333), text.spanStyles.single().item.color)
    }
}
