package com.bravitix.desktop

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * IDE-style dock layout state. Four slots — [left], [right],
 * [top], [bottom] — each an ordered, observable list of [DockPaneKind]s
 * (multiple panes stack/tab within a slot).
 *
 * This class just holds the lists so Compose state can observe them directly
 * (standard Compose snapshot-state list pattern).
 */
class DockedPanels {
    val left = mutableStateListOf<DockPaneKind>()
    val right = mutableStateListOf<DockPaneKind>()
    val top = mutableStateListOf<DockPaneKind>()
    val bottom = mutableStateListOf<DockPaneKind>()

    /**
     * Exhaustive over DockSlot, so adding a slot forces a new list here; callers mutate the
     * returned list in place to move panes.
     */
    fun slotFor(s: DockSlot): SnapshotStateList<DockPaneKind> = when (s) {
        DockSlot.LEFT -> left
        DockSlot.RIGHT -> right
        DockSlot.TOP -> top
        DockSlot.BOTTOM -> bottom
    }

    /** Which slot [kind] is currently hosted in, if any. */
    fun slotOf(kind: DockPaneKind): DockSlot? =
        DockSlot.values().firstOrNull { slotFor(it).contains(kind) }

    /**
     * True only when all four slots hold no panes.
     */
    val isEmpty: Boolean get() = left.isEmpty() && right.isEmpty() && top.isEmpty() && bottom.isEmpty()
}

/** A fresh, empty layout; a session's saved one is loaded into it through [DockStore]. */
fun newDockedPanels(): DockedPanels = DockedPanels()
