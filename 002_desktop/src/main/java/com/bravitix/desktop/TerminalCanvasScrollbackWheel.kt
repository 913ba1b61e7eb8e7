/*
 * Loops over pointer events, turning wheel scrolls into scrollback offset changes whenever the
 * view is not live-tailing. The loop never exits by itself and ends only when its coroutine is
 * cancelled.
 */
package com.bravitix.desktop

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import com.bravitix.client.GameSession

/**
 * Mouse-wheel scrolling through scrollback while not live-tailing: each wheel
 * event moves three rows, clamped to the emulator's transcript rows.
 */
internal suspend fun AwaitPointerEventScope.handleScrollbackWheel(
    isLiveTail: Boolean,
    session: GameSession,
    onScrollbackChange: (Int) -> Unit,
    scrollbackOffset: MutableIntState,
) {
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Main)
        // isLiveTail is a plain parameter, so it keeps its call-time value for the whole loop.
        if (event.type == PointerEventType.Scroll && !isLiveTail) {
            val delta = event.changes.firstOrNull()?.scrollDelta?.y ?: 0f
            if (delta != 0f) {
                // A negative delta adds 3 rows and a positive delta removes 3.
                val dir = if (delta > 0f) -3 else 3
                val maxHist =
                        synchronized(session.emulatorLock) {
                            session.emulator.screen.activeTranscriptRows
                        }
                // The offset is clamped to 0..maxHist, so with maxHist 10, an offset of 9 plus 3
                // becomes 10, and an offset of 1 minus 3 becomes 0.
                val newOffset = (scrollbackOffset.intValue + dir).coerceIn(0, maxHist)
                scrollbackOffset.intValue = newOffset
                onScrollbackChange(newOffset)
            }
        }
    }
}
