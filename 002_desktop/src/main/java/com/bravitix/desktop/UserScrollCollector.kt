package com.bravitix.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Clears userScrolledUp once the list can no longer scroll forward: the user is back at the end,
 * so the terminal follows new lines again.
 */
class UserScrollCollector(private val userScrolledUp: MutableState<Boolean>) : FlowCollector<Boolean> {
    /**
     * Only ever clears the flag. An emitted true leaves it as it is, so only the end of the list
     * resumes following.
     */
    override suspend fun emit(canScrollForward: Boolean) {
        if (!canScrollForward) userScrolledUp.value = false
    }
}
