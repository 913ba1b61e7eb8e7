package com.bravitix.desktop

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle

/**
 * ANSI SGR → AnnotatedString conversion. Handles `ESC[…m` colour and
 * intensity codes; all other CSI sequences (cursor moves, erase codes)
 * and OSC sequences (`ESC]…BEL` and `ESC]…ESC\`) are consumed so raw
 * bytes never reach the display.
 */
internal object AnsiText {
    private val ESC = '\u001b'
    private val BEL = '\u0007'

    // --- Colour tables ----------------------------------------------
    // Standard ANSI 8 + bright variants as Compose Colors.

    private val STANDARD: Array<Color> = arrayOf(
        Color(0xFF1A1A1A), // 0 black
        Color(0xFFCC3333), // 1 red
        Color(0xFF33CC33), // 2 green
        Color(0xFFCCCC33), // 3 yellow
        Color(0xFF6699FF), // 4 blue
        Color(0xFFCC33CC), // 5 magenta
        Color(0xFF33CCCC), // 6 cyan
        Color(0xFFCCCCCC), // 7 white
    )

    private val BRIGHT: Array<Color> = arrayOf(
        Color(0xFF808080), // 0 bright black (grey)
        Color(0xFFFF6666), // 1 bright red
        Color(0xFF66FF66), // 2 bright green
        Color(0xFFFFFF66), // 3 bright yellow
        Color(0xFF99CCFF), // 4 bright blue
        Color(0xFFFF66FF), // 5 bright magenta
        Color(0xFF66FFFF), // 6 bright cyan
        Color(0xFFFFFFFF), // 7 bright white
    )

    /**
     * Build an [AnnotatedString] for [line], interpreting ESC[...m
     * colour and intensity codes: default→[defaultColor], 8-colour
     * standard, bright (90–97 or bold), 256 and truecolour.
     *
     * Bold semantics: bold (SGR 1) brightens a standard colour to its
     * bright variant rather than applying font weight.
     *
     * [defaultColor] is the fallback for reset (SGR 0 / 39).
     *
     * [orphanTailEnd] flags a line that starts mid-SGR, missing its
     * ESC[ prefix: the leading orphan `code...m` segment is run through
     * the SGR parser to update colour state — but nothing is emitted
     * for it. 0 means not a continuation. Raw ANSI bytes never appear
     * in the display regardless.
     */
    fun parse(line: String, defaultColor: Color, orphanTailEnd: Int = 0): AnnotatedString = buildAnnotatedString {
        var fg: Color = defaultColor
        var bold = false
        val plain = StringBuilder()
        fun flush() {
            if (plain.isEmpty()) return
            withStyle(SpanStyle(color = effectiveFg(fg, bold, defaultColor))) {
                append(plain.toString())
            }
            plain.clear()
        }
        // The line may start mid-SGR ("31m} You wield a sword." — the
        // ESC[ was lost to a split). Run the SGR parser over the leading
        // orphan code to carry colour state across the boundary. Advance
        // loop state only; add nothing to `plain`/the builder.
        if (orphanTailEnd in 1..line.length) {
            // The slice drops the final 'm' at orphanTailEnd - 1; a tail of "31m" yields "31".
            // Unparsable parts are skipped, and an empty list falls back to reset, matching a bare
            // ESC[m.
            val codes = line.substring(0, orphanTailEnd - 1)
                .trimStart('?', '!', '>', '=')
                .split(';').mapNotNull { it.toIntOrNull() }
                .ifEmpty { listOf(0) }
            var i = 0
            while (i < codes.size) {
                val code = codes[i]
                when {
                    code == 0 -> { fg = defaultColor; bold = false }
                    code == 1 -> bold = true
                    code == 22 -> bold = false
                    code in 30..37 -> fg = STANDARD[code - 30]
                    code == 39 -> fg = defaultColor
                    code in 90..97 -> fg = BRIGHT[code - 90]
                    code == 38 -> {
                        val mode = codes.getOrNull(i + 1)
                        if (mode == 5 && i + 2 < codes.size) { fg = paletteColor(codes[i + 2]); i += 2 }
                        else if (mode == 2 && i + 4 < codes.size) {
                            fg = Color(codes[i + 2].coerceIn(0, 255), codes[i + 3].coerceIn(0, 255), codes[i + 4].coerceIn(0, 255))
                            i += 4
                        }
                    }
                    // Background is not drawn, but 48;5;n and 48;2;r;g;b still skip their parameters.
                    code == 48 -> {
                        val mode = codes.getOrNull(i + 1)
                        if (mode == 5 && i + 2 < codes.size) i += 2
                        else if (mode == 2 && i + 4 < codes.size) i += 4
                    }
                }
                i++
            }
        }
        // Starting past the orphan tail keeps its code text out of the output; a negative value is
        // treated as 0.
        var i = orphanTailEnd.coerceAtLeast(0)
        val len = line.length
        while (i < len) {
            val c = line[i]
            if (c != ESC) {
                plain.append(c)
                i++
                continue
            }
            // Text gathered so far is styled with the colour in force before this escape changes
            // it.
            flush()
            if (i + 1 < len) {
                when (line[i + 1]) {
                    '[' -> {
                        var j = i + 2
                        // Scan to the CSI final byte (a letter or '~'). Only 'm' changes colour;
                        // other finals are consumed and dropped.
                        while (j < len && line[j] !in 'A'..'Z' && line[j] !in 'a'..'z' && line[j] != '~') j++
                        if (j >= len) { i = len; continue }
                        val terminator = line[j]
                        if (terminator == 'm') {
                            val body = line.substring(i + 2, j)
                            // Empty fields count as 0, so "1;;31" resets between bold and red,
                            // unlike the orphan path, which skips them.
                            val codes = if (body.isEmpty()) listOf(0) else body.split(';').map { it.toIntOrNull() ?: 0 }
                            var k = 0
                            while (k < codes.size) {
                                val code = codes[k]
                                when {
                                    code == 0 -> { fg = defaultColor; bold = false }
                                    code == 1 -> bold = true
                                    code == 22 -> bold = false
                                    code in 30..37 -> fg = STANDARD[code - 30]
                                    code == 39 -> fg = defaultColor
                                    code in 90..97 -> fg = BRIGHT[code - 90]
                                    code == 38 -> {
                                        val mode = codes.getOrNull(k + 1)
                                        // 38;5;n takes one extra parameter and 38;2;r;g;b takes
                                        // three; the index skips them so they are not read as
                                        // separate codes. A truncated 38 is ignored.
                                        if (mode == 5 && k + 2 < codes.size) { fg = paletteColor(codes[k + 2]); k += 2 }
                                        else if (mode == 2 && k + 4 < codes.size) {
                                            fg = Color(codes[k + 2].coerceIn(0, 255), codes[k + 3].coerceIn(0, 255), codes[k + 4].coerceIn(0, 255))
                                            k += 4
                                        }
                                    }
                                    // Background is not drawn, but 48;5;n and 48;2;r;g;b still
                                    // skip their parameters.
                                    code == 48 -> {
                                        val mode = codes.getOrNull(k + 1)
                                        if (mode == 5 && k + 2 < codes.size) k += 2
                                        else if (mode == 2 && k + 4 < codes.size) k += 4
                                    }
                                }
                                k++
                            }
                        }
                        i = j + 1
                    }
                    ']' -> {
                        // OSC sequence: ESC ] ... BEL or ESC \. Consume
                        // and discard without emitting any text.
                        var j = i + 2
                        while (j < len) {
                            val oc = line[j]
                            if (oc == BEL) { j++; break }
                            if (oc == ESC && j + 1 < len && line[j + 1] == '\\') { j += 2; break }
                            j++
                        }
                        // coerceAtMost(len) keeps the loop terminating if
                        // the OSC runs unterminated to end-of-buffer.
                        i = j.coerceAtMost(len)
                    }
                    // Character-set designation (ESC ( B and the like) is three bytes.
                    '(', ')', '*', '+' -> i += 3
                    else -> i += 2
                }
            } else {
                // A lone ESC at end of line is dropped.
                i++
            }
        }
        // Emits trailing text after the last escape, which would otherwise be lost.
        flush()
    }

    // --- Continuation helpers for lines split mid-escape ------------
    // Offsets are EXCLUSIVE ends.

    /** Length of a complete leading `CSI…final` at the very start of
     *  [s], else 0. Handles an optional private-mode marker
     *  (`?25h`, `=…c`). */
    fun splitContinuationLen(s: String): Int {
        if (s.isEmpty()) return 0
        var j = 0
        // A single private-mode leader is allowed only in the first position.
        if (s[j] in "?!>=") j++
        while (j < s.length) {
            val c = s[j]
            // Only digits and ';' may precede the final; any other byte means this is not a CSI
            // tail. A leading letter is itself the final, so "xyz" returns 1.
            if (c.isDigit() || c == ';') { j++; continue }
            if (c in 'A'..'Z' || c in 'a'..'z' || c == '~') return j + 1
            return 0
        }
        return 0
    }

    /** True iff [s] ends with an unterminated escape-sequence start:
     *  an orphan lone `\e` with nothing after (leader ends the line),
     *  or a final-less `\e[…` since the last final byte. */
    fun endsUnterminatedEscape(s: String): Boolean {
        for (k in s.indices.reversed()) {
            val c = s[k]
            if (c == ESC) {
                if (k == s.length - 1) return true
                // An escape followed by anything but '[' is treated as complete.
                if (s[k + 1] != '[') return false
                for (m in (k + 2) until s.length) {
                    val mc = s[m]
                    if (mc in 'A'..'Z' || mc in 'a'..'z' || mc == '~') return false
                }
                return true
            }
            // A final byte seen before any ESC means the last sequence was closed, so the scan
            // stops early.
            if (c in 'A'..'Z' || c in 'a'..'z' || c == '~') return false
        }
        return false
    }

    /**
     * Offset (exclusive) just past the ORPHAN SGR parameter tail at the
     * start of [s] — an optional private-mode leader, a non-empty
     * digits/`;` run and a final `m` — else 0.
     */
    fun orphanTailEnd(s: String): Int {
        if (s.isEmpty()) return 0
        var j = 0
        if (s[j] in "?!>=") j++
        val start = j
        while (j < s.length && (s[j].isDigit() || s[j] == ';')) j++
        if (j == start) return 0
        return if (j < s.length && s[j] == 'm') j + 1 else 0
    }

    /** Map the bold-colour convention. See SGR comment in parse(). */
    private fun effectiveFg(fg: Color, bold: Boolean, defaultColor: Color): Color {
        // Bold changes only the colour, never font weight.
        if (!bold) return fg
        return when (fg) {
            // Checked first, so a default colour equal to a standard colour brightens to white
            // instead of its bright variant.
            defaultColor -> BRIGHT[7]  // default-colour text + bold → bright white
            STANDARD[0] -> BRIGHT[0]   // standard black → bright black
            STANDARD[1] -> BRIGHT[1]
            STANDARD[2] -> BRIGHT[2]
            STANDARD[3] -> BRIGHT[3]
            STANDARD[4] -> BRIGHT[4]
            STANDARD[5] -> BRIGHT[5]
            STANDARD[6] -> BRIGHT[6]
            STANDARD[7] -> BRIGHT[7]
            else -> fg                 // already bright, 256, or truecolor
        }
    }

    private fun paletteColor(n: Int): Color {
        val idx = n.coerceIn(0, 255)
        // Standard ANSI 8 occupy 0-7; bright variants 8-15.
        if (idx < 8) return STANDARD[idx]
        if (idx < 16) return BRIGHT[idx - 8]
        // 6×6×6 colour cube: indices 16–231. Formula from xterm spec.
        if (idx < 232) {
            // Example: 196 gives v = 180, so r = step 5 (255), g = 0, b = 0, which is pure red.
            val v = idx - 16
            val r = stepFor(v / 36)
            val g = stepFor((v / 6) % 6)
            val b = stepFor(v % 6)
            return Color(r, g, b)
        }
        // Grayscale ramp: indices 232–255 → dark (8) to light (238) in steps of 10.
        val gray = (idx - 232) * 10 + 8
        return Color(gray, gray, gray)
    }

    private fun stepFor(step: Int): Int {
        // xterm cube values: one of {0, 95, 135, 175, 215, 255}.
        return when (step) {
            // Steps are always 0 to 5 for cube indices, so else covers only 5.
            0 -> 0; 1 -> 95; 2 -> 135; 3 -> 175; 4 -> 215; else -> 255
        }
    }

}
