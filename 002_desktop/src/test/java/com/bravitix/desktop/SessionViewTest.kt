package com.bravitix.desktop

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import com.bravitix.client.GameSession
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The rules the terminal rests on: continued lines, orphan escape tails, following the end. */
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
        assertEquals(0, view().apply { append("5m away\r\n") }.lines[0].orphanTail)
    }

    @Test
    fun charsetDesignationIsNotShown() {
        assertEquals("Lobby", AnsiText.parse("Lobby\u001b(B", Color.White).text)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun followsTheEndUnlessScrolledUp() = runComposeUiTest {
        val lines = mutableStateListOf<TerminalLine>()
        val state = LazyListState()
        val scrolledUp = mutableStateOf(false)
        setContent {
            LazyColumn(state = state) { items(lines) { Text(it.raw) } }
            LaunchedEffect(lines.size) { scrollToBottomIfFollowing(lines, state, scrolledUp) }
        }
        repeat(200) { lines.add(TerminalLine("line $it", 0)) }
        waitUntil(timeoutMillis = 10_000) { state.layoutInfo.visibleItemsInfo.lastOrNull()?.index == 199 }
        scrolledUp.value = true
        val first = state.firstVisibleItemIndex
        repeat(50) { lines.add(TerminalLine("more $it", 0)) }
        waitForIdle()
        assertEquals(first, state.firstVisibleItemIndex)
        // Back at the end (nothing more to scroll), the collector clears the flag.
        runBlocking { UserScrollCollector(scrolledUp).emit(false) }
        assertFalse(scrolledUp.value)
    }
}
