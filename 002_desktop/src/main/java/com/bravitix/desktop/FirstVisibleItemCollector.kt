/*
 * Watches the list's first visible index and sets the shared userScrolledUp flag when the user
 * scrolls up far from the end. The previous index lives in a Ref.IntRef, which the caller seeds
 * before collecting.
 */
package com.bravitix.desktop

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class FirstVisibleItemCollector(
    private val listState: LazyListState,
    private val prev: Ref.IntRef,
    private val userScrolledUp: MutableState<Boolean>,
) : FlowCollector<Int> {
    override suspend fun emit(firstVisible: Int) {
        val totalItems = listState.layoutInfo.totalItemsCount
        val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
        val distFromEnd = if (lastVisible >= 0) totalItems - 1 - lastVisible else 0
        // With 100 items and the last visible item at 80, distFromEnd is 19, so a drop from 75 to
        // 70 sets the flag. Nothing here clears it.
        if (firstVisible < prev.element && distFromEnd > 10) userScrolledUp.value = true
        prev.element = firstVisible
    }
}
