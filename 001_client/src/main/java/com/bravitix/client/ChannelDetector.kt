package com.bravitix.client

import java.util.concurrent.ConcurrentHashMap

/**
 * Detects which channel a given MUD line belongs to based on content patterns,
 * stripping all ANSI escape sequences first to analyze actual text content.
 */
object ChannelDetector {

    // Patterns are checked in order; the first match wins.
    private val defaultPatterns: List<Pair<String, Regex>> = listOf(
        "OOC" to Regex("^\\[OOC:", RegexOption.IGNORE_CASE),
        "Chat" to Regex("^\\[CHAT:", RegexOption.IGNORE_CASE),
        "Quest" to Regex("^\\[Quest:|\\(Quest\\)s,", RegexOption.IGNORE_CASE),
        "Event" to Regex("^\\[EVENT:", RegexOption.IGNORE_CASE),
        "Raid" to Regex("^\\[RAID:", RegexOption.IGNORE_CASE),
        "Clan" to Regex("^\\[CLAN:", RegexOption.IGNORE_CASE),
        "Auction" to Regex("^\\[Auction:|^\\[AUCTION:"),

        // Group
        "Group" to Regex("^\\w.*tells the group,|^You tell the group,", RegexOption.IGNORE_CASE),

        // Tells
        "Tell" to Regex("^\\w.*tells you,\\s*'|^You tell \\w|^You send a transmission to", RegexOption.IGNORE_CASE),

        // Says — normal room dialogue
        "Say" to Regex("^[A-Za-z]+ says,|^You say,", RegexOption.IGNORE_CASE),
        "Imm" to Regex("^\\[Imm[\\]:]|^\\[IMP[\\]:]", RegexOption.IGNORE_CASE),
        "Info" to Regex("^\\[BraviTix Info\\]"),
        "Gauntlet" to Regex("^\\[ ?Gauntlet:", RegexOption.IGNORE_CASE),
        "Newbie" to Regex("^\\(NEWBIE\\)", RegexOption.IGNORE_CASE)
    )

    /** Names of the built-in channels, in priority order. */
    val DEFAULT_CHANNEL_NAMES: List<String> = defaultPatterns.map { it.first }

    /**
     * Return the regex source string for a built-in channel.
     * Used by the Settings UI to pre-fill the editable text field so the
     * user sees exactly what to tweak.
     */
    fun getPattern(channelName: String): String? =
        defaultPatterns.find { it.first == channelName }?.second?.pattern

    /**
     * Compiled overrides are cached by pattern text and never evicted. Invalid patterns are not
     * cached, so they are recompiled and fail on every line.
     */
    private val overrideCache = ConcurrentHashMap<String, Regex>()

    /**
     * Compile a user-provided pattern string, highly tolerant.
     * Returns null on error (caller skips that pattern).
     */
    private fun compile(pattern: String): Regex? {
        return try {
            // getOrPut on a ConcurrentHashMap may run the builder more than once under contention;
            // the results are equal, so that is harmless.
            overrideCache.getOrPut(pattern) {
                Regex(pattern, RegexOption.IGNORE_CASE)
            }
        } catch (t: Throwable) {
            null
        }
    }

    /**
     * Main detector that honors user overrides.
     *
     * Both [overrides] (map of ChannelName -> custom pattern) and
     * [customChannels] are consulted; with [useDefaults] false only the custom channels are.
     */
    fun detectWithCustom(
        line: String,
        customChannels: List<CustomChannel>,
        overrides: Map<String, String> = emptyMap(),
        useDefaults: Boolean = true
    ): String? {
        // Matching runs on text without ANSI codes and trimmed, so `^` anchors land on the first
        // visible character.
        val stripped = AnsiStripper.strip(line).trim()

        // 1. User overrides are checked first.
        if (useDefaults) for ((channelName, patternStr) in overrides) {
            if (patternStr.isBlank()) continue
            // The override map can use any name as key, so a non-built-in name here still returns
            // that name as the channel.
            val rx = compile(patternStr) ?: continue
            if (rx.containsMatchIn(stripped)) return channelName
        }

        // 2. Stock patterns (ordered so OOC, Auction, Group win over generic Says).
        if (useDefaults) for ((channelName, pattern) in defaultPatterns) {
            // Skip if the user has *overridden the pattern for this built-in* —
            // prevents it from double-matching with its own override and from
            // also being caught by the stock pattern.
            if (overrides.containsKey(channelName)) {
                val ov = overrides[channelName]
                // A blank override leaves the stock pattern active, matching the skip of blank
                // overrides above.
                if (!ov.isNullOrBlank()) continue
            }
            if (pattern.containsMatchIn(stripped)) return channelName
        }

        // 3. User custom channels last (only reached if nothing above matched).
        for (custom in customChannels) {
            if (custom.enabled && custom.pattern.containsMatchIn(stripped)) {
                // The "custom_" prefix keeps custom names separate from built-in ones, so a custom
                // "Chat" returns "custom_Chat".
                return "custom_${custom.name}"
            }
        }
        return null
    }

    @Deprecated(
        message = "Global detect() removed for session isolation. Use detectWithCustom(line, customChannels)",
        replaceWith = kotlin.ReplaceWith("detectWithCustom(line, customChannels)")
    )
    /**
     * This always throws, so any remaining caller fails at runtime instead of silently using
     * shared state.
     */
    fun detect(line: String): String? {
        throw UnsupportedOperationException(
            "Global detect() method removed. Use detectWithCustom(line, session.customChannels) " +
            "for session-isolated channel detection."
        )
    }
}
