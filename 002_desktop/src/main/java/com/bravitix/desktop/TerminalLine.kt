package com.bravitix.desktop

/**
 * Holds a raw line with an orphanTail count; the shown code gives the count no further meaning.
 */
internal data class TerminalLine(
    val raw: String,
    val orphanTail: Int
)
