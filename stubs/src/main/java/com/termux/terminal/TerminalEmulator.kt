// Stand-in for the terminal-emulator library's TerminalEmulator (no registry reachable here serves
// that library). It keeps only what the client reads: the column count, and how many lines have
// scrolled off the screen into the transcript (history), counted from the line feeds appended.
package com.termux.terminal

class TerminalEmulator(
    private val output: TerminalOutput,
    columns: Int,
    rows: Int,
    @Suppress("UNUSED_PARAMETER") cellWidth: Int,
    @Suppress("UNUSED_PARAMETER") cellHeight: Int,
    transcriptRows: Int,
    @Suppress("UNUSED_PARAMETER") client: TerminalSessionClient?,
) {
    @JvmField var mColumns: Int = columns
    @JvmField var mRows: Int = rows

    val screen = Screen(rows, transcriptRows)

    /** Feeds [length] bytes of [data]; each line feed moves the cursor one row down. */
    fun append(data: ByteArray, length: Int) {
        // Only line feeds move rows here; the library also wraps long lines.
        for (i in 0 until length) if (data[i] == '\n'.code.toByte()) screen.lineFeed()
    }

    class Screen(private val rows: Int, private val transcriptSize: Int) {
        private var cursorRow = 0

        /** Lines scrolled into history, up to the transcript size. */
        val activeTranscriptRows: Int get() = (cursorRow - (rows - 1)).coerceIn(0, transcriptSize)

        internal fun lineFeed() { cursorRow++ }
    }
}
