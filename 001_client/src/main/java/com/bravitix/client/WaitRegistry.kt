package com.bravitix.client

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

/**
 * In-memory registry of "a script asked the mud to wait N ms" events.
 *
 * Each registered wait becomes one ticket here. Tickets are considered
 * expired once their `expiresAtMs` has passed; callers can prune explicitly
 * with [pruneExpired] or just filter via [activeAt].
 *
 * Thread safety: the registry uses a [CopyOnWriteArrayList] so
 * registration and reads from different threads don't race.
 */
class WaitRegistry {

    data class Ticket(
        val id: Long,
        val scriptLabel: String,
        val startedAtMs: Long,
        val expiresAtMs: Long,
    ) {
        /**
         * Equals the durationMs passed to register, because both ends share the same offset.
         */
        val durationMs: Long get() = expiresAtMs - startedAtMs
    }

    private val nextId = AtomicLong(1)
    private val tickets = CopyOnWriteArrayList<Ticket>()

    /** Observer hook. Called whenever wait state changes (register /
     *  prune / clear). */
    @Volatile var onWaitsChanged: (() -> Unit)? = null

    /** Register a wait. Returns immediately; expiration is wall-clock. */
    fun register(scriptLabel: String, startOffsetMs: Long, durationMs: Long) {
        // Zero or negative durations are dropped silently with no callback, since such a ticket
        // would never be active.
        if (durationMs <= 0) return
        // startOffsetMs shifts the window, so a ticket with a positive offset stays outside
        // activeAt until its start passes; e.g. offset 500, duration 2000 at now=10000 gives a
        // window of 10500..12500.
        val now = System.currentTimeMillis()
        val t = Ticket(
            id = nextId.getAndIncrement(),
            scriptLabel = scriptLabel,
            startedAtMs = now + startOffsetMs,
            expiresAtMs = now + startOffsetMs + durationMs,
        )
        tickets.add(t)
        onWaitsChanged?.invoke()
    }

    /** Snapshot of tickets that started at or before [nowMs] and haven't yet
     *  expired, soonest-expiring first. */
    fun activeAt(nowMs: Long = System.currentTimeMillis()): List<Ticket> =
        tickets.filter { it.startedAtMs <= nowMs && nowMs < it.expiresAtMs }
            .sortedBy { it.expiresAtMs }

    /** Drop tickets whose wall-clock window has passed. */
    fun pruneExpired(nowMs: Long = System.currentTimeMillis()) {
        // Filtering first and then removing the snapshot means a ticket registered in between is
        // never touched, and the callback fires only when something was actually dropped.
        val expired = tickets.filter { it.expiresAtMs <= nowMs }
        if (expired.isNotEmpty()) {
            tickets.removeAll(expired)
            onWaitsChanged?.invoke()
        }
    }

    /** Clear all tickets. */
    fun clear() {
        // Clearing an empty registry skips the callback, so observers only hear about real
        // changes.
        if (tickets.isNotEmpty()) {
            tickets.clear()
            onWaitsChanged?.invoke()
        }
    }
}
