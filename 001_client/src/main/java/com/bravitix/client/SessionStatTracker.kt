package com.bravitix.client

import java.util.concurrent.ConcurrentHashMap

/**
 * Client-side accumulator that watches the MUD output stream for
 * quantifiable progress -- PL gains, zenni earned, kills, stat XP --
 * and computes "per hour" rates.
 *
 * Pure observer: never modifies text or fires extra commands.
 * Recognised lines:
 *   - "[Pl +850]"                       training PL gain
 *   - "There was 57,900 zenni drop!"    zenni loot
 *   - "You receive 1,234 zenni."        zenni from other sources
 *   - "You have gained 250 intelligence XP"  stat-XP gain
 *   - "X is dead!"                      kill confirmation
 *
 * A "session" starts on the first matched event and stays alive
 * indefinitely -- there's no built-in timeout. Only [reset] clears
 * the timer back to zero.
 */
class SessionStatTracker {
    /**
     * Zero doubles as the "no session yet" sentinel for running, snapshot and the first-match
     * check in ingest.
     */
    @Volatile private var startMs: Long = 0L
    @Volatile private var lastEventMs: Long = 0L

    @Volatile private var totalPl: Long = 0L
    @Volatile private var totalZenni: Long = 0L
    @Volatile private var totalKills: Int = 0
    /** Per-stat XP totals, e.g. { "intelligence" -> 12345 }. */
    private val xpByStat = ConcurrentHashMap<String, Long>()

    // Pattern set scoped here. Compile once, reuse on every line.
    private val PL_RX = Regex("""\[Pl\s*\+?\s*(\d+)\]""", RegexOption.IGNORE_CASE)
    private val ZENNI_RX = Regex(
        """(?:There was|You receive)\s+([\d,]+)\s+zenni\b""",
        RegexOption.IGNORE_CASE,
    )
    private val XP_RX = Regex(
        """You have gained ([\d,]+)\s+(intelligence|wisdom|strength|speed|constitution|stamina)\s+XP""",
        RegexOption.IGNORE_CASE,
    )
    private val KILL_RX = Regex(
        """^([A-Za-z][A-Za-z' \-]*?) is dead!""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Inspect one incoming line and add any recognised gains to the
     * running totals. The first match starts the session timer.
     */
    fun ingest(line: String) {
        if (line.isBlank()) return
        var matched = false

        // The checks are independent, so one line matching several patterns adds to several
        // totals.
        PL_RX.find(line)?.let { m ->
            val n = m.groupValues[1].toLongOrNull() ?: 0L
            totalPl += n
            matched = true
        }
        ZENNI_RX.find(line)?.let { m ->
            val n = m.groupValues[1]
                .replace(",", "").toLongOrNull() ?: 0L
            totalZenni += n
            matched = true
        }
        XP_RX.find(line)?.let { m ->
            val amt = m.groupValues[1].replace(",", "").toLongOrNull() ?: 0L
            val stat = m.groupValues[2].lowercase()
            xpByStat.merge(stat, amt) { a, b -> a + b }
            matched = true
        }
        KILL_RX.find(line)?.let { m ->
            // The player's own death is not a kill.
            val subj = m.groupValues[1].trim()
            if (!subj.equals("You", ignoreCase = true)) {
                totalKills += 1
                // Matched is set only when a kill is counted, so a line about the player's own
                // death alone never starts the timer.
                matched = true
            }
        }

        if (matched) {
            val now = System.currentTimeMillis()
            // Only the first matched event sets the start; later events move lastEventMs alone,
            // and only reset clears it.
            if (startMs == 0L) startMs = now
            lastEventMs = now
        }
    }

    /** Clear all accumulators. */
    fun reset() {
        startMs = 0L
        lastEventMs = 0L
        totalPl = 0
        totalZenni = 0
        totalKills = 0
        xpByStat.clear()
    }

    val running: Boolean get() = startMs != 0L

    /** Immutable summary of the current totals. */
    data class Snapshot(
        val running: Boolean,
        val elapsedMs: Long,
        val totalPl: Long,
        val totalZenni: Long,
        val totalKills: Int,
        val xpByStat: Map<String, Long>,
    )

    /**
     * Compute current state. While a session is running, elapsed time
     * is `now - startMs`; callers re-snapshot with their own cadence.
     */
    fun snapshot(): Snapshot {
        val running = startMs != 0L
        val elapsed = if (running) System.currentTimeMillis() - startMs else 0L
        return Snapshot(
            running = running,
            elapsedMs = elapsed,
            totalPl = totalPl,
            totalZenni = totalZenni,
            totalKills = totalKills,
            xpByStat = xpByStat.toMap(),
        )
    }

    /** Convenience: scale [total] accrued over [elapsedMs] to an integer
     *  per-hour rate. Returns 0 if no time has elapsed yet. */
    fun perHour(total: Long, elapsedMs: Long): Long {
        if (elapsedMs <= 0L) return 0L
        // The multiply is done in Double, so total * 3,600,000 cannot overflow a Long. For
        // example, 850 PL over 1,800,000 ms gives 1,700 per hour.
        return (total * 3_600_000.0 / elapsedMs).toLong()
    }
}
