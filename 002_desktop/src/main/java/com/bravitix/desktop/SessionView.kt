package com.bravitix.desktop

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.bravitix.client.ChannelDetector
import com.bravitix.client.ChannelPrefs
import com.bravitix.client.GameFeature
import com.bravitix.client.GameSession
import com.bravitix.client.Notifications
import com.bravitix.client.TransformationState

import java.util.concurrent.ConcurrentHashMap

/** All per-session UI state. */
internal class SessionView(val session: GameSession) {
    val lines = mutableStateListOf<TerminalLine>()
    /** True while the last appended line has not been terminated yet. */
    var lastLineUnterminated = false
    var prompt by mutableStateOf("")
    var status by mutableStateOf("Connecting...")
    // Terminal scroll position, kept per session.
    val terminalScrollState = LazyListState()
    val msdp = mutableStateMapOf<String, String>()
    // Chat channel tabs; default channel names pre-seeded.
    val channelMessages = mutableStateMapOf<String, SnapshotStateList<String>>().apply {
        // Default channels get empty lists up front so their tabs exist before any message
        // arrives.
        ChannelDetector.DEFAULT_CHANNEL_NAMES.forEach { put(it, mutableStateListOf()) }
    }
    var activeChannel: String? by mutableStateOf(null)
    // Tell tabs: one entry per conversation partner.
    val tellPartners = mutableStateListOf<String>()
    var selectedTellPartner: String? by mutableStateOf(null)
    /**
     * A plain concurrent map does not trigger recomposition, so tellSeenVersion is bumped
     * alongside it.
     */
    val tellSeenByPartner = ConcurrentHashMap<String, Int>()
    var tellSeenVersion by mutableStateOf(0)
    // Version counter; bumping it makes observers recompose.
    var activeTimerVersion by mutableStateOf(0)
    // Chat-read tracking: session.channelSeen counts what was read. Bumped
    // by markChannelSeen so unreadFor recomputes.
    var seenVersion by mutableStateOf(0)
    /** The character's transformation, as the session last reported it. */
    var transformation by mutableStateOf(TransformationState.NONE)
    /** Game features the user has enabled; empty by default. */
    val enabledFeatures = mutableStateListOf<GameFeature>()
    fun isFeatureEnabled(feat: GameFeature): Boolean = feat in enabledFeatures

    fun markChannelSeen(channel: String) {
        // Marking a channel that has no message list records zero as seen.
        val newSeen = channelMessages[channel]?.size ?: 0
        session.channelSeen[channel] = newSeen
        seenVersion++
        Notifications.get().clearChannelNotification(session.sessionIndex, channel)
    }

    /**
     * Unread is total minus seen, floored at zero: 10 messages with 12 seen gives 0, not -2.
     */
    fun unreadFor(channel: String): Int {
        // Read so callers recompose when the seen counts change.
        seenVersion
        val total = channelMessages[channel]?.size ?: 0
        val seen = session.channelSeen[channel] ?: 0
        return (total - seen).coerceAtLeast(0)
    }

    var lastSentCommand: String = ""
    /** True while the session records sent commands; the stopped recording awaits saving. */
    var recording by mutableStateOf(false)
    var recordedCommands: List<String>? by mutableStateOf(null)
    /** One-shot prefill for the chat input. null = none. */
    var chatInputPrefill: String? by mutableStateOf(null)
    /** The newest message on one of the session's popup channels, until it fades. */
    var popup: String? by mutableStateOf(null)
    // Per-session terminal font size.
    var fontSize by mutableStateOf(13.0f)
    /** Last NAWS dimensions sent. */
    @Volatile var lastNawsCols: Int = 80
    @Volatile var lastNawsRows: Int = 24
    /** True while the session is still in its connect/MOTD phase. */
    @Volatile var motdPhase: Boolean = true
    /** Snapshot of the channel prefs. */
    var channelPrefs by mutableStateOf(ChannelPrefs.Snapshot(emptyList(), emptySet(), emptySet()))
    /**
     * The palette is keyed by host, so sessions on the same host share speaker colours.
     */
    val speakerPalette = SpeakerPalette(session.host)

    /**
     * A blank character name shows as "(guest)".
     */
    val displayName: String
        get() = session.charName.ifBlank { "(guest)" }

    /** All dockable panels for this session. */
    val dockedPanels: DockedPanels = newDockedPanels()

    /**
     * Adds one onLine chunk. Its first piece continues the last line while that one is
     * unterminated; a new line whose predecessor ended inside an escape starts with that escape's
     * orphaned parameters ("31m…"), which AnsiText applies without showing.
     */
    fun append(chunk: String) {
        val parts = chunk.split("\r\n", "\n")
        parts.forEachIndexed { i, part ->
            // The empty piece after a final newline starts no line.
            if (i > 0 && i == parts.lastIndex && part.isEmpty()) return@forEachIndexed
            val last = lines.lastOrNull()
            if (i == 0 && lastLineUnterminated && last != null) {
                lines[lines.lastIndex] = last.copy(raw = last.raw + part)
            } else {
                val tail = if (last != null && AnsiText.endsUnterminatedEscape(last.raw)) AnsiText.orphanTailEnd(part) else 0
                lines.add(TerminalLine(part, tail))
            }
        }
        lastLineUnterminated = !chunk.endsWith("\n")
    }

    /** A client note: a line of its own, so game text that follows starts a new line. */
    fun note(text: String) {
        lines.add(TerminalLine(text, 0))
        lastLineUnterminated = false
    }
}
