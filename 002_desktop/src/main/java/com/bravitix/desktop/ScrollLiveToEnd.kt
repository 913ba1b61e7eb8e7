package com.bravitix.desktop

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollLiveToEnd(scrollInProgress: Boolean, lines: List<TerminalLine>, liveListState: LazyListState) {
    // Scrolls only when no scroll is in progress; an empty list would give index -1.
    if (!scrollInProgress && lines.isNotEmpty()) liveListState.scrollToItem(lines.size - 1)
}
