package com.bravitix.client

/**
 * Parses and serializes the body of an Aliases / Triggers card
 * to and from the raw `#TYPE {header} {commands}` source format.
 *
 * The basic Button editor asks the user for friendly fields (key, name,
 * commands) and we synthesize the `#alias {k} {cmd}` text behind the
 * scenes when the alias is saved.  The "Advanced" toggle lets power
 * users edit the raw source text directly — but we need a parser to
 * pull the friendly fields back out.
 *
 * The parser is brace-balance aware so commands like
 *   #alt {n} {#echo {hello} {level {%level}}}
 * are NOT mis-split at the embedded braces.
 */
object AdvancedEditorSupport {

    /**
     * Result of parsing an alias/trigger body.
     *
     * @property head Either the alias key or the trigger pattern.  May
     *   be `null` if the source didn't start with `#alias {…}` /
     *   `#action {…}` — the caller should reject the save in that case.
     * @property body The command body — everything between the SECOND
     *   brace pair.  `null` if the parse failed.
     * @property warnings One or more human-readable issues the UI
     *   should surface (unbalanced braces, missing braces, etc.).
     */
    data class ParseResult(
        val head: String?,
        val body: String?,
        val warnings: List<String>
    )

    /**
     * Synthesize the source-of-truth `#TYPE {head} {body}` block from
     * the friendly fields.
     */
    private fun serializeDirective(name: String, head: String, body: String): String {
        val safeHead = head.ifBlank { "TODO" }
        /**
         * Multi-line bodies get their own lines inside the braces; parsing takes that leading and
         * trailing newline off again.
         */
        return if (body.contains('\n')) {
            "#$name {$safeHead} {\n$body\n}"
        } else {
            "#$name {$safeHead} {$body}"
        }
    }

    /** Serialize an alias to its source-of-truth `#alias {key} {body}` form. */
    fun serializeAlias(keyword: String, body: String): String =
        serializeDirective("alias", keyword, body)

    /** Serialize a trigger to its source-of-truth `#action {pattern} {body}` form. */
    fun serializeTrigger(pattern: String, body: String): String =
        serializeDirective("action", pattern, body)

    /** Parse an alias block.  Accepts `#alias {key} {body}` and `#alias {key}{body}`. */
    fun parseAlias(raw: String): ParseResult = parseDirective("alias", raw)

    /** Parse a trigger block.  Accepts `#action` or `#trigger` heads. */
    fun parseTrigger(raw: String): ParseResult {
        // Try the canonical `#action` head first; fall back to `#trigger`.
        val r1 = parseDirective("action", raw)
        if (r1.head != null) return r1
        val r2 = parseDirective("trigger", raw)
        if (r2.head != null) return r2
        // Both attempts failed, so warnings from both are combined and the user sees why each head
        // was rejected.
        return ParseResult(null, null, r1.warnings + r2.warnings)
    }

    private fun parseDirective(directive: String, raw: String): ParseResult {
        val warnings = mutableListOf<String>()
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) {
            warnings.add("Editor is empty — nothing to parse")
            return ParseResult(null, null, warnings)
        }
        // `\b` keeps `#aliases` from matching `#alias`; the match is case-insensitive, so `#ALIAS`
        // is accepted.
        val rx = Regex("(?i)^#$directive\\b")
        val m = rx.find(trimmed)
        if (m == null) {
            warnings.add(
                "No `#$directive {head} {body}` header found.  Wrap your edit in " +
                    "`#$directive {…} {…}` or toggle off Advanced to edit the fields directly."
            )
            // The trimmed text is returned as body with a null head, so callers must check head,
            // not body, for success.
            return ParseResult(null, trimmed, warnings)
        }
        // The head must follow the directive word directly; any non-whitespace other than `{`
        // there makes the parse fail.
        val args = extractBracedArgs(trimmed, from = m.range.last + 1, count = 2)
        if (args == null || args.size < 2) {
            warnings.add(
                "Couldn't extract `{head} {body}` after #$directive — check brace " +
                    "balance (every `{` needs a matching `}`)."
            )
            return ParseResult(null, null, warnings)
        }
        // Only the head is trimmed; the body keeps its whitespace, less the newlines that
        // serializeDirective puts around a multi-line body.
        val body = args[1]
        val unwrapped = if (body.length >= 2 && body.startsWith('\n') && body.endsWith('\n')) body.substring(1, body.length - 1) else body
        return ParseResult(args[0].trim(), unwrapped, warnings)
    }

    /**
     * Find [count] consecutive brace-balanced `{...}` blocks starting
     * at index [from] in [s].  Returns null if the input doesn't have
     * that many balanced groups.
     */
    private fun extractBracedArgs(s: String, from: Int, count: Int): List<String>? {
        val out = mutableListOf<String>()
        var pos = from
        for (i in 0 until count) {
            // Whitespace between the directive and each brace group is optional, so `{k}{body}`
            // and `{k} {body}` both parse.
            while (pos < s.length && s[pos].isWhitespace()) pos++
            if (pos >= s.length || s[pos] != '{') return null
            var depth = 1
            pos++
            val argStart = pos
            while (pos < s.length && depth > 0) {
                when (s[pos]) {
                    '{' -> depth++
                    '}' -> depth--
                }
                // Stop on the closing brace so pos indexes it; substring below then excludes it,
                // e.g. "{a{b}}" gives "a{b}".
                if (depth > 0) pos++
            }
            // The string ran out while still nested, so the group is unbalanced and the whole
            // extraction fails.
            if (depth != 0) return null
            out.add(s.substring(argStart, pos))
            // Anything after the last group is ignored, so trailing text after `{body}` never
            // triggers a warning.
            pos++   // skip the closing brace
        }
        return out
    }
}
