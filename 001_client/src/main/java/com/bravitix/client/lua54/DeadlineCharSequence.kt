package com.bravitix.client.lua54

/**
 * CharSequence wrapper that throws [RegexDeadline] when [System.nanoTime]
 * exceeds [deadline], so a regex scan over it can be aborted mid-scan —
 * Java's Pattern doesn't accept an external deadline any other way.
 */
internal class DeadlineCharSequence(
    private val line: String,
    private val deadline: Long,
) : CharSequence {
    override val length: Int get() = line.length

    override fun get(index: Int): Char {
        // The deadline is checked on every character read, so a scan stops within one read after
        // the nanoTime deadline passes.
        if (System.nanoTime() > deadline) throw RegexDeadline()
        return line[index]
    }

    /**
     * Subsequences come from the plain string and carry no deadline check.
     */
    override fun subSequence(startIndex: Int, endIndex: Int): CharSequence =
        line.subSequence(startIndex, endIndex)
}
