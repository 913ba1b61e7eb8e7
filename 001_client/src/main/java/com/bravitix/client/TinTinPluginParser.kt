package com.bravitix.client

import java.util.UUID

// Parse TinTin++ plugin scripts using brace matching.
// Handles supported directives; unknown directives are logged as errors.
object TinTinPluginParser {

    /** Parse a TinTin++ plugin script. Returns a [TinTinPlugin] summarising results. */
    fun parse(name: String, text: String): TinTinPlugin {
        // Collected in script order; later entries with the same name are kept, not merged.
        val aliases = mutableListOf<Alias>()
        val triggers = mutableListOf<Trigger>()
        val timers = mutableListOf<Timer>()
        val variables = mutableListOf<Variable>()
        val errors = mutableListOf<String>()

        // Process line by line, but handle multi-line braces within directives.
        // First, strip comments, building a clean buffer while preserving newlines
        // that separate directives.
        val cleaned = stripComments(text)

        // Split into logical blocks at # directives.
        var pos = 0
        // Each pass consumes either one directive or a run of non-directive text, so pos always
        // advances.
        while (pos < cleaned.length) {
            // Skip whitespace
            while (pos < cleaned.length && cleaned[pos].isWhitespace()) pos++
            if (pos >= cleaned.length) break

            if (cleaned[pos] == '#') {
                // Collect directive name
                val dirStart = pos + 1
                var dirEnd = dirStart
                // A bare "#" gives an empty directive name, which falls through to the
                // unknown-directive error.
                while (dirEnd < cleaned.length && (cleaned[dirEnd].isLetterOrDigit() || cleaned[dirEnd] == '_')) {
                    dirEnd++
                }
                val directive = cleaned.substring(dirStart, dirEnd).lowercase()
                pos = dirEnd

                // Collect remaining arguments (brace groups and bare words)
                val args = mutableListOf<String>()
                // Arguments end at the first newline outside braces; a braced argument may span
                // lines because readBracedArg consumes them.
                while (pos < cleaned.length) {
                    // Skip leading whitespace on this line
                    while (pos < cleaned.length && cleaned[pos].isWhitespace() &&
                        cleaned[pos] != '\n' && cleaned[pos] != '\r') pos++
                    if (pos >= cleaned.length) break

                    if (cleaned[pos] == '\n' || cleaned[pos] == '\r') {
                        // End of this directive's line; skip newlines and stop
                        while (pos < cleaned.length && (cleaned[pos] == '\n' || cleaned[pos] == '\r')) pos++
                        break
                    }

                    if (cleaned[pos] == '{') {
                        val (content, newPos) = readBracedArg(cleaned, pos)
                        args.add(content)
                        pos = newPos
                    } else {
                        // Bare word: read until whitespace
                        val wordStart = pos
                        // A bare word stops at any whitespace, so "#alias go north" yields three
                        // arguments and "north" is dropped.
                        while (pos < cleaned.length && !cleaned[pos].isWhitespace()) pos++
                        args.add(cleaned.substring(wordStart, pos))
                    }
                }

                // Dispatch on directive
                try {
                    when (directive) {
                        "alias", "al" -> {
                            // Inside try, continue still moves on to the next directive; pos was
                            // already advanced past this one.
                            if (args.size < 2) { errors.add("#$directive needs {keyword} {commands}"); continue }
                            aliases.add(Alias(
                                id = UUID.randomUUID().toString(),
                                name = args[0],
                                alias = args[0],
                                // TinTin's %1.. / %0 become the $1.. / $* that expandAlias fills.
                                commands = args[1].replace(Regex("%(\\d+)")) { m ->
                                    if (m.groupValues[1] == "0") "$*" else "$" + m.groupValues[1]
                                },
                                enabled = true,
                            ))
                        }
                        "action", "act" -> {
                            if (args.size < 2) { errors.add("#$directive needs {pattern} {commands}"); continue }
                            // Only args[0] is converted, e.g. "%1 arrives." becomes "(.+?)
                            // arrives\.".
                            val regex = ttPatternToRegex(args[0])
                            triggers.add(Trigger(
                                UUID.randomUUID().toString(),
                                args[0], regex, args[1],
                                true, false, true,
                            ))
                        }
                        "variable", "var" -> {
                            if (args.size < 2) { errors.add("#$directive needs {name} {value}"); continue }
                            variables.add(Variable(
                                id = UUID.randomUUID().toString(), name = args[0], value = args[1],
                            ))
                        }
                        "tick" -> {
                            if (args.size < 3) { errors.add("#tick needs {name} {commands} {interval}"); continue }
                            // A non-numeric interval is reported but still yields a timer that
                            // runs every 10 seconds.
                            val interval = args[2].toIntOrNull() ?: run {
                                errors.add("#tick interval not an integer: ${args[2]}"); 10
                            }
                            timers.add(Timer(
                                id = UUID.randomUUID().toString(), name = args[0],
                                intervalSec = interval, type = "repeat", commands = args[1],
                                enabled = true,
                            ))
                        }
                        "config", "substitute", "sub", "highlight", "high", "gag",
                        "nop", "ses", "session", "help", "info", "path" -> {
                            // Silently skip non-actionable directives
                        }
                        else -> {
                            // The directive's arguments were already consumed, so parsing resumes
                            // at the next line.
                            errors.add("Unknown directive: #$directive (skipped)")
                        }
                    }
                } catch (e: Exception) {
                    errors.add("Error processing #$directive: ${e.message}")
                }
            } else {
                // Non-# content that isn't whitespace is a syntax error.
                val next = cleaned.indexOf('#', pos)
                // Text up to the next '#' is skipped, including a '#' inside a brace that follows
                // stray text.
                val unparsed = if (next < 0) cleaned.substring(pos) else cleaned.substring(pos, next)
                if (unparsed.isNotBlank()) {
                    // Only the first 60 characters are shown to keep the message short.
                    errors.add("Unexpected text before next directive: ${unparsed.trim().take(60)}")
                }
                // Skip to the next directive, or end of input.
                if (next < 0) break
                pos = next
            }
        }

        return TinTinPlugin(name = name, aliases = aliases, triggers = triggers,
            timers = timers, variables = variables, errors = errors)
    }

    // ---- Helpers -----------------------------------------------------------

    /** Remove TinTin++ comments (lines beginning with / or ;) while preserving
     *  newlines so directive boundaries are maintained. */
    private fun stripComments(text: String): String {
        val sb = StringBuilder(text.length)
        for (line in text.lineSequence()) {
            val trimmed = line.trimStart()
            // Blank lines become bare newlines.
            if (trimmed.isEmpty()) {
                sb.append('\n')
                continue
            }
            // Whole-line comments (start with / or ;).
            if (trimmed.startsWith("/") || trimmed.startsWith(";")) {
                // The newline is kept so a directive on the line above still ends at this line.
                sb.append('\n')
                continue
            }
            // Inline comments are not stripped.
            sb.append(line).append('\n')
        }
        return sb.toString()
    }

    /** Read a brace-matched argument starting at `{`. Content between `{`
     *  and the matching `}` is unescaped (`\{` -> `{`, `\}` -> `}`).
     *  Returns the argument content and the position after the closing `}`. */
    private fun readBracedArg(text: String, start: Int): Pair<String, Int> {
        // Only parse calls this, and only at a '{', so this guards helper misuse.
        if (text[start] != '{') throw IllegalArgumentException("readBracedArg called at non-{")
        val sb = StringBuilder()
        var i = start + 1
        var depth = 1
        while (i < text.length) {
            val ch = text[i]
            when (ch) {
                '\\' -> {
                    if (i + 1 < text.length) {
                        // Any escaped character is kept without its backslash, not only braces:
                        // "\n" becomes "n".
                        sb.append(text[i + 1])  // unescape backslash
                        i += 2
                        continue
                    }
                    // A trailing lone backslash is kept as-is.
                    sb.append(ch); i++; continue
                }
                '{' -> { depth++; sb.append(ch); i++; continue }
                '}' -> {
                    // Nested braces are copied into the content; only the outermost pair is
                    // removed, so "{a {b}}" gives "a {b}".
                    depth--
                    if (depth == 0) { i++; break }
                    sb.append(ch); i++; continue
                }
                else -> { sb.append(ch); i++; continue }
            }
        }
        // An unclosed brace returns everything to the end of text with i at text.length, ending
        // the parse silently.
        return sb.toString() to i
    }

    /** Convert a TinTin++ trigger/alias pattern (with %1, %2) to a regex.
     *  Escapes regex-special characters and replaces each %N with `(.+?)`. */
    private fun ttPatternToRegex(pat: String): String {
        val sb = StringBuilder()
        var i = 0
        while (i < pat.length) {
            // Only one digit is taken, so "%12" becomes a group followed by a literal "2".
            if (pat[i] == '%' && i + 1 < pat.length && pat[i + 1].isDigit()) {
                // Non-greedy capture group: matches as few characters as
                // needed, letting any trailing text after the % position
                // be matched by the rest of the pattern.
                sb.append("(.+?)")
                i += 2
                continue
            }
            // '%' not followed by a digit is copied literally, as is '-' outside a class.
            if (pat[i] in "\\.^\$*+?()[]{}|") sb.append('\\')
            sb.append(pat[i])
            i++
        }
        return sb.toString()
    }
}
