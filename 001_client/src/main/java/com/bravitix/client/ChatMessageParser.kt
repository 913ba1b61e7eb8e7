package com.bravitix.client

import java.util.concurrent.ConcurrentHashMap

/**
 * Stateless parser that turns a single transcript line such as
 * `"12:34 [OOC: Alice] -- hello"` into a typed [ChatMessage]. Patterns
 * are kept parallel with the raw BraviTix transcript prefixes for each
 * channel (OOC, Chat, Quest, Event, Raid, Tell, Group, Say, etc.). A
 * leading `HH:MM` timestamp is split off when present.
 */
object ChatMessageParser {

    /**
     * matchEntire with two-digit groups only: "9:05 hi" or a body containing a line break gets no
     * timestamp and is parsed whole.
     */
    private val tsRe = Regex("""^(\d{2}:\d{2})\s+(.*)$""")
    private val oocRe    = Regex("""^\[OOC:\s+([^\]]+)\]\s*(.*)$""") // [OOC: Name] message
    private val chatRe   = Regex("""^\[CHAT:\s+([^\]]+)\]\s*(.*)$""") // [CHAT: Name] message
    private val questRe  = Regex("""^\[Quest:\s+([^\]]+)\]\s*(.*)$""") // [Quest: Name] message
    private val eventRe  = Regex("""^\[EVENT:\s+([^\]]+)\]\s*(.*)$""") // [EVENT: Name] message
    private val raidRe   = Regex("""^\[RAID:\s+([^\]]+)\]\s*(.*)$""") // [RAID: Name] message
    private val clanRe   = Regex("""^\[CLAN:\s+([^\]]+)\]\s*(.*)$""") // [CLAN: Name] message

    // Bracketed social-channel variant: `[CHAN:] Speaker message`
    // (no name between the colon and the closing bracket).
    private val oocSocialRe   = Regex("""^\[OOC:\]\s+(\S+)\s+(.*)$""")
    private val chatSocialRe  = Regex("""^\[CHAT:\]\s+(\S+)\s+(.*)$""")
    private val questSocialRe = Regex("""^\[Quest:\]\s+(\S+)\s+(.*)$""")
    private val eventSocialRe = Regex("""^\[EVENT:\]\s+(\S+)\s+(.*)$""")
    private val raidSocialRe  = Regex("""^\[RAID:\]\s+(\S+)\s+(.*)$""")
    private val clanSocialRe  = Regex("""^\[CLAN:\]\s+(\S+)\s+(.*)$""")

    private val newbieRe = Regex("""^\(NEWBIE\)\s+([^:]+):\s*(.*)$""") // (NEWBIE) Speaker: message
    private val immRe    = Regex("""^\[(?:Imm|IMP)\]\s+([^:]+):\s*(.*)$""") // [Imm] Speaker: ... / [IMP] Speaker: ...
    private val infoRe   = Regex("""^\[BraviTix Info\]:?\s*(.*)$""")    // [BraviTix Info] ... with optional colon
    private val auctionRe = Regex("""^\[(?:Auction|AUCTION):\s*(.*?)\]?$""") // [Auction: msg] / [AUCTION: msg]
    private val gauntletRe = Regex("""^\[\s*Gauntlet:\s*(.*?)\]?$""")  // [ Gauntlet:  ...
    private val tellInRe  = Regex("""^(\w+) tells you,\s*'(.+?)'$""") // Speaker tells you, 'message'
    private val tellOutRe = Regex("""^You tell (\w+),\s*'(.+?)'$""")   // You tell Target, 'message'
    private val transmitRe = Regex("""^You send a transmission to (\w+),\s*'(.+?)'$""") // You send a transmission to Target, 'message'
    private val groupInRe = Regex("""^(\w+) tells the group,\s*'(.+?)'$""") // Speaker tells the group, 'message'
    private val groupOutRe = Regex("""^You tell the group,\s*'(.+?)'$""")   // You tell the group, 'message'
    private val sayInRe  = Regex("""^([A-Za-z][A-Za-z0-9_-]*) says,\s*'(.+?)'$""") // Speaker says, 'message'
    private val sayOutRe = Regex("""^You say,\s*'(.+?)'$""") // You say, 'message'

    // Compiled override patterns, keyed by the pattern string so the same
    // pattern isn't recompiled on every incoming line.
    private val overrideRegexCache = ConcurrentHashMap<String, Regex>()

    // Expects capture groups (?<speaker>...) and (?<message>...) and
    // optional (?<timestamp>...). If `speaker` is missing the result is
    // classified as a social line; otherwise it's speaker mode.
    private fun tryOverridePattern(body: String, defaultTs: String, channel: String, pattern: String): ChatMessage? {
        val re = try {
            // If Regex() throws, getOrPut stores nothing, so a bad pattern is compiled again on
            // every line it is used for.
            overrideRegexCache.getOrPut(pattern) { Regex(pattern, RegexOption.IGNORE_CASE) }
        } catch (_: Throwable) {
            // Invalid pattern -> skip the override instead of throwing.
            return null
        }
        val m = re.find(body) ?: return null
        // Asking for a group name the pattern doesn't define throws, so runCatching turns an
        // absent group into the fallback value.
        val speaker = runCatching { m.groups["speaker"]?.value?.trim() }.getOrNull() ?: ""
        // Without a message group the whole matched span becomes the text. Because find is used,
        // that span may be only part of the body.
        val message = runCatching { m.groups["message"]?.value?.trim() }.getOrNull() ?: m.value
        val ts      = runCatching { m.groups["timestamp"]?.value?.trim() }.getOrNull() ?: defaultTs
        val isYou   = speaker.equals("You", ignoreCase = true)
        return ChatMessage(
            timestamp  = ts,
            speaker    = speaker,
            text       = message,
            channel    = channel,
            isYou      = isYou,
            isSystem   = speaker.isBlank(),
        )
    }

    /**
     * Always returns a message and never null. A line nothing recognizes comes back as a social
     * whose text is the whole body.
     */
    fun parse(rawEntry: String, channel: String, overridePattern: String? = null): ChatMessage {
        val m = tsRe.matchEntire(rawEntry)
        val ts: String
        val body: String
        if (m != null) {
            ts = m.groupValues[1]
            body = m.groupValues[2]
        } else {
            ts = ""
            body = rawEntry
        }
        // A user-defined override beats every built-in parser below.
        // If it fails to match we fall through so default behavior still
        // captures the line (in worst case as a social).
        if (!overridePattern.isNullOrBlank()) {
            // The override is given the body with the timestamp already split off. It sees the
            // split timestamp only as the default, unless it captures its own.
            val ov = tryOverridePattern(body, ts, channel, overridePattern)
            if (ov != null) return ov
        }

        // These channels have no speaker. The line is always a social with an empty speaker, and
        // the raw body is the text if the pattern misses.
        when (channel) {
            "Gauntlet" -> {
                val m = gauntletRe.find(body)
                val text = m?.groupValues?.getOrNull(1)?.trim() ?: body
                return ChatMessage(ts, "", text, channel, false, true)
            }
            "Info"     -> {
                val m = infoRe.find(body)
                // Info text is not trimmed, unlike Gauntlet and Auction.
                val text = m?.groupValues?.getOrNull(1) ?: body
                return ChatMessage(ts, "", text, channel, false, true)
            }
            "Auction"  -> {
                // The lazy group with an optional closing bracket drops a trailing "]". "[Auction:
                // sword 5g]" yields "sword 5g".
                val m = auctionRe.find(body)
                val text = m?.groupValues?.getOrNull(1)?.trim() ?: body
                return ChatMessage(ts, "", text, channel, false, true)
            }
            else       -> {}
        }

        // Parsers are tried in list order and the first non-null result wins. The "You ..." self
        // forms come first so outgoing lines are tagged isYou with speaker "You".
        val parsers: List<(String) -> ChatMessage?> = when (channel) {
            "Newbie" -> listOf(
                toSpeakerParser(newbieRe, ts, channel)
            )
            "Imm" -> listOf(
                toSpeakerParser(immRe, ts, channel)
            )
            "OOC" -> listOf(
                toSpeakerParser(oocRe, ts, channel),
                toSocialParser(oocSocialRe, ts, channel)
            )
            "Chat" -> listOf(
                toSpeakerParser(chatRe, ts, channel),
                toSocialParser(chatSocialRe, ts, channel)
            )
            "Quest" -> listOf(
                toSpeakerParser(questRe, ts, channel),
                toSocialParser(questSocialRe, ts, channel)
            )
            "Event" -> listOf(
                toSpeakerParser(eventRe, ts, channel),
                toSocialParser(eventSocialRe, ts, channel)
            )
            "Raid" -> listOf(
                toSpeakerParser(raidRe, ts, channel),
                toSocialParser(raidSocialRe, ts, channel)
            )
            "Clan" -> listOf(
                toSpeakerParser(clanRe, ts, channel),
                toSocialParser(clanSocialRe, ts, channel)
            )
            "Tell" -> listOf(
                tellOutSelf(ts, channel),
                transmitOutSelf(ts, channel),
                toSpeakerParser(tellInRe, ts, channel)
            )
            "Group" -> listOf(
                groupOutSelf(ts, channel),
                toSpeakerParser(groupInRe, ts, channel)
            )
            "Say" -> listOf(
                sayOutSelf(ts, channel),
                toSpeakerParser(sayInRe, ts, channel)
            )
            else -> emptyList()
        }
        // An empty list, for any channel not named above, goes straight to the social fallback.
        for (p in parsers) {
            val out = p(body)
            if (out != null) return out
        }
        return ChatMessage(ts, "", body, channel, false, true)
    }

    // ---- helper builders -------------------------------------------------

    private fun toSpeakerParser(re: Regex, ts: String, channel: String): (String) -> ChatMessage? =
        { body ->
            val m = re.find(body)
            if (m != null) {
                // Group 1 is the speaker and group 2 the message. Every regex passed here must
                // keep that order.
                val speaker = m.groupValues[1].trim()
                val text = m.groupValues[2].trim()
                val isYou = speaker.equals("You", ignoreCase = true)
                ChatMessage(ts, speaker, text, channel, isYou, false)
            } else null
        }

    private fun toSocialParser(re: Regex, ts: String, channel: String): (String) -> ChatMessage? =
        { body ->
            val m = re.find(body)
            if (m != null) {
                val speaker = m.groupValues[1].trim()
                val rest = m.groupValues[2].trim()
                val isYou = speaker.equals("You", ignoreCase = true)
                // The speaker is put back at the front of the text so it reads as an emote:
                // "[OOC:] Bob waves" gives speaker "Bob" and text "Bob waves".
                ChatMessage(ts, speaker, "$speaker $rest", channel, isYou, true)
            } else null
        }

    private fun tellOutSelf(ts: String, channel: String): (String) -> ChatMessage? = { body ->
        val m = tellOutRe.find(body)
        if (m != null) {
            val dest = m.groupValues[1]
            val text = m.groupValues[2]
            // The target is folded into the text, so "You tell Bob, 'hi'" gives speaker "You" and
            // text "→ Bob: hi".
            ChatMessage(ts, "You", "→ $dest: $text", channel, true, false)
        } else null
    }

    // Outgoing transmission, rendered as a "You" message addressed to the
    // destination player.
    private fun transmitOutSelf(ts: String, channel: String): (String) -> ChatMessage? = { body ->
        val m = transmitRe.find(body)
        if (m != null) {
            val dest = m.groupValues[1]
            val text = m.groupValues[2]
            // Same shape as an outgoing tell, so both show alike in the Tell channel.
            ChatMessage(ts, "You", "→ $dest: $text", channel, true, false)
        } else null
    }

    /**
     * Group 1 here is the message itself, because this pattern has no speaker group.
     */
    private fun groupOutSelf(ts: String, channel: String): (String) -> ChatMessage? = { body ->
        val m = groupOutRe.find(body)
        if (m != null) ChatMessage(ts, "You", m.groupValues[1], channel, true, false) else null
    }

    private fun sayOutSelf(ts: String, channel: String): (String) -> ChatMessage? = { body ->
        val m = sayOutRe.find(body)
        if (m != null) ChatMessage(ts, "You", m.groupValues[1], channel, true, false) else null
    }
}
