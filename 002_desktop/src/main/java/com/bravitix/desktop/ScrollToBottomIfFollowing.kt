/*
 * Jumps to the last line unless the list is empty or userScrolledUp is true, so the view follows
 * new output.
 */
package com.bravitix.desktop

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

internal suspend fun scrollToBottomIfFollowing(lines: List<TerminalLine>, listState: LazyListState, userScrolledUp: MutableState<Boolean>) {
    if (lines.isEmpty() || userScrolledUp.value) return
    listState.scrollToItem(lines.size - 1)
}
