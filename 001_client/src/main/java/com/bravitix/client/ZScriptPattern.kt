package com.bravitix.client

/**
 * Translates zMUD script "patterns" (the left-hand side of :alias and
 * :trigger) into a Kotlin-compatible regex source string.
 *
 * Supported pattern syntax:
 *
 *  Wildcards / markers:
 *    %w       one or more word chars        -> [A-Za-z']+
 *    %s       one or more whitespace        -> \s+
 *    %a       one or more alpha             -> [A-Za-z]+
 *    %d       one or more digits            -> \d+
 *    %x       one or more printable non-ws  -> \S+
 *    %n       numeric (a number)            -> -?\d+(?:[,.]\d+)*
 *    %e[...]  ANSI escape (dropped)  /  %%  literal %
 *    *        match anything (greedy)       -> .*
 *    ?        any single character          -> .
 *    ~x       literal x (escape)            -> x (quoted)
 *    {a|b|c}  alternation                   -> (?:a|b|c)
 *    (...)    group                         -> (...)       (~( ~) = literal parens)
 *    ^        start anchor (first char)     -> ^
 *    $        end anchor (last char)        -> $
 *
 *  Parentheses form a capturing group around their translated content;
 *  to match a literal paren, escape it as `~(`.
 *
 *  `%n` matches a number with an optional leading minus sign and
 *  optional groups separated by `,` or `.`, e.g. "42", "-5", "1,234",
 *  "42.5".
 *
 *  `%e` (ANSI escape) is meaningless after BraviTix strips SGR colours; we
 *  drop it with a warning.
 *
 * No-op cases:
 *  - `%f`, `%i`, `%l` and other unknown letters after `%`: kept literal
 *    with a warning.
 *  - `%` with no recognised wildcard after it: kept literal.
 */
object ZScriptPattern {

    /**
     * Holds the regex source and any warnings. Warnings never stop translation, so a non-empty
     * list still comes with a usable regex string.
     */
    class Result(val regex: String, val warnings: List<String>)

    /**
     * Translate a zMUD trigger pattern to a Java-Pattern-compatible regex
     * source string. Does NOT compile; caller should `Pattern.compile(result.regex)`.
     */
    fun toRegex(zpat: String): Result {
        val warnings = mutableListOf<String>()
        val sb       = StringBuilder()
        /**
         * Only this call passes top = true, so ^ and $ are anchors only as the first and last
         * characters of the whole pattern. Inside groups they fall through to the else branch and
         * are escaped as literals.
         */
        translateInto(zpat, sb, warnings, top = true)
        return Result(sb.toString(), warnings)
    }

    // ------------------------------------------------------------------
    //  Recursive translator — handles literal text + nested groups/alts.
    // ------------------------------------------------------------------

    private fun translateInto(pat: String, sb: StringBuilder, warnings: MutableList<String>, top: Boolean) {
        var i   = 0
        val n   = pat.length
        while (i < n) {
            val c = pat[i]
            when {
                c == '^' && top && i == 0     -> { sb.append('^'); i++ }
                // A '$' anywhere but the last character is escaped, so "a$b" matches the literal
                // text "a$b".
                c == '$' && top && i == n - 1 -> { sb.append('$'); i++ }

                c == '~' -> {
                    // Literal-next; the next char is quoted in the output
                    // even if it is a special char.
                    if (i + 1 < n) {
                        sb.append(quote(pat[i + 1]))
                        i += 2
                    } else {
                        // A trailing '~' has nothing to quote and is emitted as an escaped tilde.
                        sb.append("\\~")
                        i++
                    }
                }

                c == '%' -> {
                    // A space stands in for end of input. It is not a letter, so a lone trailing
                    // '%' is kept literal with no warning.
                    val next = if (i + 1 < n) pat[i + 1] else ' '
                    when (next) {
                        'w'  -> { sb.append("[A-Za-z']+"); i += 2 }
                        's'  -> { sb.append("\\s+");       i += 2 }
                        'a'  -> { sb.append("[A-Za-z]+");  i += 2 }
                        'd'  -> { sb.append("\\d+");       i += 2 }
                        'x'  -> { sb.append("\\S+");       i += 2 }
                        'n'  -> { sb.append("-?\\d+(?:[,.]\\d+)*"); i += 2 }
                        '%'  -> { sb.append("%");          i += 2 }
                        'e'  -> {
                            // ANSI escape % e \[ ... m — drop with warning
                            i += 2
                            // Consumes an optional "[digits;...m" tail, so "%e[1;32m" skips all
                            // eight characters. Without a tail only "%e" is dropped.
                            val end = Regex("^\\[[0-9;]*m").find(pat.substring(i))
                            if (end != null) i += end.value.length
                            // The same warning is added once, however many %e markers appear.
                            if ("ANSI colour codes (%e…) removed — BraviTix matches on colour-stripped text" !in warnings)
                                warnings += "ANSI colour codes (%e…) removed — BraviTix matches on colour-stripped text"
                        }
                        else -> {
                            // `%f`, `%i`, `%l`, unknowns → treat as literal
                            if (next.isLetter()) warnings += "unknown wildcard '%$next' kept as literal text"
                            // Only the '%' is consumed here, and the following letter is
                            // translated on the next pass. So "%f" comes out as the literal text
                            // "%f".
                            sb.append(quote(c)); i++
                        }
                    }
                }

                c == '*'  -> { sb.append(".*");  i++ }
                c == '?'  -> { sb.append(".");   i++ }

                c == '(' -> {
                    // Group — content translated recursively
                    val close = findMatch(pat, i, '(', ')')
                    // findMatch returns -1 when no balancing ')' exists. The '(' is then escaped
                    // and the rest of the pattern is still translated.
                    if (close < 0) {
                        warnings += "unbalanced '(' kept as literal"
                        sb.append("\\("); i++
                        continue
                    }
                    sb.append('(')
                    // Recursing with top = false keeps inner ^ and $ literal. Captures are
                    // numbered in the order their '(' appear, so "(%d) (%w)" makes the digits
                    // group 1.
                    translateInto(pat.substring(i + 1, close), sb, warnings, top = false)
                    sb.append(')')   // ← plain capture group, not optional
                    i = close + 1
                }

                c == '{' -> {
                    // alternation of one or more alternatives
                    val close = findMatch(pat, i, '{', '}')
                    if (close < 0) {
                        warnings += "unbalanced '{' kept as literal"
                        sb.append("\\{"); i++
                        continue
                    }
                    val content = pat.substring(i + 1, close)
                    val parts   = splitAlternation(content)
                    // This group is non-capturing, so braces never shift the numbering of '('
                    // groups. "{}" yields one empty part and so "(?:)", which matches the empty
                    // string.
                    sb.append("(?:")
                    parts.forEachIndexed { k, part ->
                        if (k > 0) sb.append('|')
                        translateInto(part, sb, warnings, top = false)
                    }
                    sb.append(')')
                    i = close + 1
                }

                c == '[' -> {
                    // Character ranges are unsupported; treat as literal
                    warnings += "'[' treated as literal text (zMUD char ranges unsupported)"
                    sb.append("\\["); i++
                }

                else -> { sb.append(quote(c)); i++ }
            }
        }
    }

    // ------------------------------------------------------------------
    //  Helpers
    // ------------------------------------------------------------------

    private fun quote(c: Char): String = if (c in META) "\\$c" else c.toString()

    /**
     * These characters get a backslash when emitted literally; anything else is copied as is.
     */
    private const val META = "\\^\$.|?*+()[]{}"

    /** Find matching close-bracket index starting at start (which is `open`), accounting for ~ escapes. */
    private fun findMatch(s: String, start: Int, open: Char, close: Char): Int {
        // Scanning starts at the open bracket itself, so its first increment makes depth 1. Only
        // the same bracket pair is counted, so "(a{)}" closes at the first ')'.
        var depth = 0
        var i     = start
        while (i < s.length) {
            val ch = s[i]
            when {
                // Skips the escaped character, so "~)" never closes a group.
                ch == '~' -> i++
                ch == open -> depth++
                ch == close -> {
                    depth--
                    if (depth == 0) return i
                }
            }
            i++
        }
        return -1
    }

    /** Split a balanced-brace alternation body on `|` at depth==0. */
    private fun splitAlternation(s: String): List<String> {
        val parts = mutableListOf<String>()
        val cur   = StringBuilder()
        var depth = 0
        var i     = 0
        while (i < s.length) {
            val c = s[i]
            when {
                // The escape pair is copied intact, so "~|" stays inside its part and is quoted
                // later instead of splitting.
                c == '~' && i + 1 < s.length -> { cur.append(c).append(s[i + 1]); i++ }
                // Both bracket kinds share one depth, so a '|' inside a nested group is not a
                // split point: "a|(b|c)" splits into "a" and "(b|c)".
                c == '(' || c == '{'        -> { depth++; cur.append(c) }
                c == ')' || c == '}'        -> { depth--; cur.append(c) }
                c == '|' && depth == 0      -> { parts += cur.toString(); cur.setLength(0) }
                else                        -> cur.append(c)
            }
            i++
        }
        // The final part is always added, so the result has at least one element and a trailing
        // '|' yields an empty last alternative.
        parts += cur.toString()
        return parts
    }
}
