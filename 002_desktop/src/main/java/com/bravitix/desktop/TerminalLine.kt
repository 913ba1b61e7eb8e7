package com.bravitix.desktop

/**
 * A raw terminal line; [orphanTail] is the offset just past an orphaned SGR parameter tail at its
 * start, or 0 when it has none.
 */
internal data class TerminalLine(
    val raw: String,
    val orphanTail: Int
)
