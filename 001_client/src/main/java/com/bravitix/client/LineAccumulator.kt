package com.bravitix.client

/**
 * Buffers incoming text and emits complete lines (split on LF, CR stripped) to [onLine].
 * A partial trailing line is held until more text arrives or [flush] is called.
 */
class LineAccumulator(private val onLine: (String) -> Unit) {

    /**
     * Holds at most one partial line after append returns.
     */
    private val buffer = StringBuilder()

    /** Append raw text, emitting every complete line. */
    fun append(text: String) {
        buffer.append(text)
        while (true) {
            // Loops so a single chunk containing several LFs emits each line in order.
            val nl = buffer.indexOf('\n')
            if (nl < 0) break
            // Strip CR so matching isn't line-ending sensitive
            val line = buffer.substring(0, nl).replace("\r", "")
            // Removes the line and its LF before calling onLine, so a callback that re-enters
            // append cannot see the same line twice.
            buffer.delete(0, nl + 1)
            onLine(line)
        }
    }

    /** Emit any buffered partial line. */
    fun flush() {
        if (buffer.isNotEmpty()) {
            // Unlike append, flush does not strip CR from the remainder.
            onLine(buffer.toString())
            buffer.clear()
        }
    }
}
