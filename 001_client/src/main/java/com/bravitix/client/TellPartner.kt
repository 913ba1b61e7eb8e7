/*
 * Pulls the partner's name from a tell line by trying incoming, outgoing and transmission patterns
 * in order, returning the first captured name or null.
 */
package com.bravitix.client

/** Extract the conversation-partner name from a tell line (either direction). */
object TellPartner {
    /**
     * Each pattern matches only at line start, ignoring case; \w+ stops at the first non-word
     * character.
     */
    private val incoming = Regex("^(\\w+) tells you,", RegexOption.IGNORE_CASE)
    private val outgoing = Regex("^You tell (\\w+),", RegexOption.IGNORE_CASE)
    private val transmit = Regex("^You send a transmission to (\\w+),", RegexOption.IGNORE_CASE)

    fun extract(stripped: String): String? {
        incoming.find(stripped)?.groupValues?.getOrNull(1)?.let { return it }
        outgoing.find(stripped)?.groupValues?.getOrNull(1)?.let { return it }
        transmit.find(stripped)?.groupValues?.getOrNull(1)?.let { return it }
        return null
    }
}
