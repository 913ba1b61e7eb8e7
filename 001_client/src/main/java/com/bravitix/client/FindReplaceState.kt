package com.bravitix.client

import java.util.Locale

/**
 * Find-and-replace state over a text buffer: tracks the current match list, which match is
 * active, and applies replace-one / replace-all. Index-based (plain substring matching, not
 * regex).
 */
class FindReplaceState {
    /** Start offsets of every match of [query] in the text last passed to [recompute]. */
    val matches: MutableList<Int> = ArrayList()

    var query: String = ""
        private set

    var caseSensitive: Boolean = false
        private set

    /** Index into [matches] of the match currently being navigated; -1 when none. */
    var active: Int = -1
        private set

    /** Sets [query] and recomputes matches against [text]. Returns true if anything changed. */
    fun setQuery(newQuery: String, text: String): Boolean {
        // Resubmitting the same query and text leaves active where it is, so navigation is not
        // reset to the first match.
        val unchanged = newQuery == query && text == lastText
        query = newQuery
        lastText = text
        if (!unchanged) {
            recompute(text)
            return true
        }
        return false
    }

    /** Sets case-sensitivity and recomputes matches. Returns true if anything changed. */
    fun setCaseSensitive(enabled: Boolean, text: String): Boolean {
        if (enabled == caseSensitive) return false
        caseSensitive = enabled
        recompute(text)
        return true
    }

    /** Recomputes matches against [text], resetting [active] to the first match (or -1). */
    fun recompute(text: String) {
        lastText = text
        matches.clear()
        if (query.isEmpty()) {
            active = -1
            return
        }
        // Both sides are lowercased with Locale.ROOT so matching does not depend on the device
        // locale. Offsets assume lowercasing keeps string length.
        val haystack = if (caseSensitive) text else text.lowercase(Locale.ROOT)
        val needle = if (caseSensitive) query else query.lowercase(Locale.ROOT)
        var from = 0
        while (true) {
            val idx = haystack.indexOf(needle, from)
            if (idx < 0) break
            matches += idx
            // With an empty needle this step would never advance, so it moves by at least one;
            // recompute returns early on an empty query anyway.
            from = idx + needle.length.coerceAtLeast(1)
        }
        active = if (matches.isEmpty()) -1 else 0
    }

    /** Advances to and returns the next match start offset, wrapping. Null when no matches. */
    fun next(): Int? {
        if (matches.isEmpty()) return null
        // From -1 this lands on 0. With 3 matches and active 2, it wraps to 0.
        active = (active + 1).mod(matches.size)
        return matches[active]
    }

    /** Steps to and returns the previous match start offset, wrapping. Null when no matches. */
    fun prev(): Int? {
        if (matches.isEmpty()) return null
        active = (active - 1 + matches.size).mod(matches.size)
        return matches[active]
    }

    /**
     * Replaces the active match in [text] with [replacement] and advances [active] to the next
     * remaining match. Returns `(newText, newSelectionStart)` — the caller should place the caret
     * there — or null when there is no active match to replace.
     */
    fun replaceActive(text: String, replacement: String): Pair<String, Int>? {
        if (matches.isEmpty() || active < 0 || query.isEmpty()) return null
        val start = matches[active]
        val end = start + query.length
        // Guards against a text that changed since the last recompute, whose offsets may now run
        // past its end.
        if (end > text.length) return null
        val newText = text.substring(0, start) + replacement + text.substring(end)
        val cursor = start + replacement.length
        recompute(newText)
        // Keep navigating from just past the replacement.
        val nextIdx = matches.indexOfFirst { it >= cursor }
        // When no match lies past the caret, navigation wraps to the first match; with no matches
        // at all, active stays -1.
        active = if (nextIdx < 0 && matches.isNotEmpty()) 0 else nextIdx
        return newText to cursor
    }

    /**
     * Replaces every match in [text] with [replacement], processed left-to-right. Returns
     * `(newText, replacementCount)`.
     */
    fun replaceAll(text: String, replacement: String): Pair<String, Int> {
        if (matches.isEmpty() || query.isEmpty()) return text to 0
        val out = StringBuilder(text.length)
        var from = 0
        var count = 0
        for (start in matches) {
            out.append(text, from, start)
            out.append(replacement)
            // Matches never overlap, because recompute steps past each whole match, so from never
            // passes the next start.
            from = start + query.length
            count++
        }
        out.append(text, from, text.length)
        val newText = out.toString()
        recompute(newText)
        return newText to count
    }

    private var lastText: String = ""
}
