package com.bravitix.client

/**
 * Lightweight tokenizer that classifies a script for an editor — known directives
 * (#word), braces, numbers, `;;` comments and variable references (@/$/% prefixed,
 * and @x.key array keys).
 *
 * It produces *ranges*; the caller applies colors. Ranges are non-overlapping and ordered;
 * anything unclassified simply gets the caller's default text color.
 */
object ScriptSyntax {

    enum class Kind { DIRECTIVE, BRACE, VAR, NUMBER, COMMENT }

    data class Span(val start: Int, val end: Int, val kind: Kind)

    /** `#word` only counts as a directive when it's a known one — otherwise `#1` (entity
     *  id) and `#me` aren't mis-colored. */
    private val DIRECTIVES = setOf(
        "alias","al","action","act","trigger","tick","timer","variable","var",
        "nop","if","elseif","else","while","switch","case","default","foreach",
        "break","continue","halt","math","wait","note","format"
    )

    fun tokenize(src: String): List<Span> {
        val out = ArrayList<Span>()
        var i = 0
        val n = src.length
        while (i < n) {
            val c = src[i]
            when {
                // ;; line comment to end of line
                c == ';' && i + 1 < n && src[i + 1] == ';' -> {
                    val start = i
                    // The span stops before the newline, which the next pass then skips.
                    while (i < n && src[i] != '\n') i++
                    out.add(Span(start, i, Kind.COMMENT))
                }
                c == '{' || c == '}' -> { out.add(Span(i, i + 1, Kind.BRACE)); i++ }
                c == '#' -> {
                    val start = i
                    i++
                    val nameStart = i
                    while (i < n && (src[i].isLetterOrDigit() || src[i] == '_')) i++
                    val name = src.substring(nameStart, i).lowercase()
                    // Requiring a leading letter keeps "#1" uncolored even if digits were added to
                    // the set. An unknown name is skipped without a span, but its characters are
                    // still consumed.
                    if (name.isNotEmpty() && name[0].isLetter() && name in DIRECTIVES) {
                        out.add(Span(start, i, Kind.DIRECTIVE))
                    }
                }
                c == '$' || c == '%' -> {
                    val start = i
                    i++
                    if (i < n && src[i] == '*') { i++; out.add(Span(start, i, Kind.VAR)); continue }
                    while (i < n && (src[i].isLetterOrDigit() || src[i] == '_')) i++
                    if (i > start + 1) out.add(Span(start, i, Kind.VAR))
                }
                c == '@' -> {
                    val start = i
                    i++
                    while (i < n && (src[i].isLetterOrDigit() || src[i] == '_')) i++
                    // array key: @x.key
                    if (i < n && src[i] == '.') {
                        i++
                        while (i < n && (src[i].isLetterOrDigit() || src[i] == '_')) i++
                    }
                    // A bare "@" adds nothing, but "@.x" still counts as a VAR.
                    if (i > start + 1) out.add(Span(start, i, Kind.VAR))
                }
                c.isDigit() -> {
                    val start = i
                    // Dots are absorbed freely, so "1.2.3" is one NUMBER span. Digits inside a
                    // word, as in "abc12", still start a span, because letters fall through one at
                    // a time.
                    while (i < n && (src[i].isDigit() || src[i] == '.')) i++
                    out.add(Span(start, i, Kind.NUMBER))
                }
                else -> i++
            }
        }
        return out
    }
}
