package com.bravitix.desktop

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollLiveToEnd(liveScroll: Boolean, liveText: List<TerminalLine>, liveListState: LazyListState) {
    // Scrolls only when liveScroll is false; an empty list would give index -1.
    if (!liveScroll && liveText.isNotEmpty()) liveListState.scrollToItem(liveText.size - 1)
}
