/*
 * Suspends while the list's first visible index streams into FirstVisibleItemCollector.
 */
package com.bravitix.desktop

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlin.jvm.internal.Ref

suspend fun observeFirstVisibleItem(listState: LazyListState, userScrolledUp: MutableState<Boolean>) {
    // The seed equals the first emitted index, so that emission never counts as scrolling up.
    val prev = Ref.IntRef().also { it.element = listState.firstVisibleItemIndex }
    snapshotFlow { listState.firstVisibleItemIndex }
        .collect(FirstVisibleItemCollector(listState, prev, userScrolledUp))
}
