/*
 * Jumps the list, without animation, to the last line's item.
 */
package com.bravitix.desktop

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToLastItem(listState: LazyListState, lines: List<TerminalLine>) {
    listState.scrollToItem(lines.size - 1)
}
