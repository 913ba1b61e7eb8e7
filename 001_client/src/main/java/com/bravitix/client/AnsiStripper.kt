package com.bravitix.client

/**
 * Utility to strip ANSI escape sequences from terminal output.
 * Matches CSI (color), cursor movement, OSC and miscellaneous
 * control sequences.
 */
object AnsiStripper {
    // Built at class-init from the real ESC (U+001B) / BEL (U+0007) characters.
    private val ESC = 0x1b.toChar().toString()
    private val BEL = 0x07.toChar().toString()
    /**
     * ESC must start every match; a lone BEL or C1 byte is left for stripAndScrub to remove.
     */
    private val ALL_ANSI = Regex(
        "${ESC}(?:" +
            "\\[[?!>=]?[0-9;]*[A-Za-z~]" +      // CSI sequences (including \x1b[?2004h etc.)
            "|[()][0-9A-Za-z]" +                  // Charset designations (ESC ( B etc.)
            "|[MDEH78c=>B0UK()]" +                // Misc non-CSI escapes
            "|\\].*?(?:${ESC}\\\\|${BEL})" +      // OSC sequences
            ")"
    )

    fun strip(text: String): String = text.replace(ALL_ANSI, "")

    /**
     * Strip ANSI escapes AND scrub any other non-printable control characters
     * (ESC, BEL, etc. that are outside our CSI patterns) AND C1 control codes
     * (0x80-0x9F).
     *
     * Callers get back a string guaranteed to contain only:
     *   - tabs
     *   - printable ASCII (0x20-0x7E)
     *   - characters from 0xA0 upward, e.g. accented chars.
     */
    fun stripAndScrub(text: String): String {
        // The regex pass runs first so whole sequences go; scrubbing alone would drop only ESC and
        // leave text like "[31m".
        val clean = strip(text)
        val sb = StringBuilder(clean.length)
        for (c in clean) {
            val code = c.code
            when {
                c == '\t' -> sb.append(c)
                code in 0x20..0x7E -> sb.append(c)
                // Code units 0xA0 and up pass unchanged, including surrogate halves, so characters
                // outside the BMP survive intact.
                code >= 0xA0 -> sb.append(c)
                // Anything else (ESC residue, BEL, other C0 controls, C1
                // controls, DEL) is silently dropped.
            }
        }
        return sb.toString()
    }
}
