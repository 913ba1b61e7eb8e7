/*
 * Suspends while each new canScrollForward value of the list goes to a UserScrollCollector that
 * holds userScrolledUp.
 */
package com.bravitix.desktop

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

suspend fun observeCanScrollForward(listState: LazyListState, userScrolledUp: MutableState<Boolean>) {
    snapshotFlow { listState.canScrollForward }
        .collect(UserScrollCollector(userScrolledUp))
}
