package com.bravitix.client

import java.util.Locale
import java.util.concurrent.ConcurrentLinkedDeque

/**
 * Damage tally for the fight-stats HUD, fed from the incoming line stream.
 *
 *  - **Outgoing:** the first bracketed number `[<n>]` on a line that starts
 *    with `You ` or `[Enemy`. Lines starting with `You ` are grouped by the
 *    scraped attack verb; `[Enemy ...` lines are grouped as `kill`.
 *  - **Incoming:** a number wrapped in runs of two or more asterisks, e.g.
 *    `**46**` or `****195****`, paired with the verb from a
 *    `<Enemy> <verb> you` prefix when present. Zero is ignored.
 *
 * Totals accumulate from the first hit until [resetFight] is called.
 */
class DamageTracker {

    data class Hit(
        val tsMs: Long,
        val amount: Long,
        val outgoing: Boolean,
        val attack: String,
    )

    data class Snapshot(
        val running: Boolean,
        val fightDurationMs: Long,
        val currentDps: Long,
        val peakDps: Long,
        val totalOut: Long,
        val totalIn: Long,
        val hitsOut: Int,
        val hitsIn: Int,
        val recentHits: List<Hit>,
        /**
         * Outgoing-hit tally grouped by attack name (scraped verb, e.g.
         * `punch`, `kick`) for the stats panel: attack →
         * (hit count, total damage).
         */
        val byAttackOut: Map<String, Pair<Int, Long>>,
    )

    private val events = ConcurrentLinkedDeque<Hit>()

    @Volatile private var fightStartMs: Long = 0
    @Volatile private var fightLastHitMs: Long = 0
    @Volatile private var fightDamageOut: Long = 0
    @Volatile private var fightDamageIn: Long = 0
    @Volatile private var fightPeakDps: Long = 0
    @Volatile private var fightHitsOut: Int = 0
    @Volatile private var fightHitsIn: Int = 0

    /** A bracketed damage number, e.g. `[46,134]`; only the first one on a line is counted. */
    private val OUT_BRACKET_RX = Regex("""\[([0-9][0-9,]*)\]""")
    private val IN_ASTERISK_RX = Regex("""\*{2,}([0-9][0-9,]*)\*{2,}""")
    // "You <adverb>? <attack> ..." → attack name, lowercased for grouping.
    private val ATTACK_RX = Regex(
        """^You\s+(?:try to\s+|barely\s+|partially\s+|severely\s+)?([a-z]+)\b""",
        RegexOption.IGNORE_CASE,
    )
    // Incoming: "<Enemy Name> <verb> you ..." — group 2 is the verb.
    private val INCOMING_VERB_RX = Regex(
        """^([A-Za-z][A-Za-z' ]*?)\s+([a-z]+s?)\s+you\b""",
        RegexOption.IGNORE_CASE,
    )

    fun ingest(line: String) {
        if (line.isBlank()) return
        val now = System.currentTimeMillis()

        // Incoming hit: match the asterisk damage anywhere on the line and
        // pair it with the verb for the attack name.
        val incomingMatch = IN_ASTERISK_RX.find(line)
        if (incomingMatch != null) {
            // Commas are digit separators, so `**1,234**` parses as 1234. Overflow makes
            // toLongOrNull return null, which becomes 0 and is skipped.
            val amt = incomingMatch.groupValues[1].replace(",", "").toLongOrNull() ?: 0L
            if (amt > 0) {
                // Falls back to "hit" when no "<name> <verb> you" prefix is found.
                val verb = INCOMING_VERB_RX.find(line)?.groupValues?.get(2)?.lowercase(Locale.ROOT) ?: "hit"
                recordHit(amt, false, verb, now)
            }
        }

        // Outgoing hit: either `You <action>` or the `[Enemy <name>` prefix
        // marks a combat line; the first bracketed number is counted.
        val startsWithYou = line.startsWith("You ")
        // The "You " check is case-sensitive but the "[Enemy" check is not, so a lowercase "you "
        // line never counts as outgoing.
        val outLine = startsWithYou || line.startsWith("[Enemy", ignoreCase = true)
        if (outLine) {
            val brackets = OUT_BRACKET_RX.findAll(line).toList()
            if (brackets.isNotEmpty()) {
                // A number that overflows Long becomes 0 here and is still recorded as a hit.
                val amt = brackets.first().groupValues[1].replace(",", "").toLongOrNull() ?: 0L
                // A zero or unparseable amount still counts as a hit.
                if (amt >= 0L) {
                    // "You <attack> ..." → attack verb (lowercased). Enemy line →
                    // "kill".
                    val attack = if (startsWithYou)
                        (ATTACK_RX.find(line)?.groupValues?.get(1)?.lowercase(Locale.ROOT) ?: "hit")
                    else "kill"
                    recordHit(amt, true, attack, now)
                }
            }
        }
    }

    /**
     * True from the first recorded hit until resetFight.
     */
    val running: Boolean get() = fightStartMs != 0L

    fun snapshot(): Snapshot {
        val now = System.currentTimeMillis()
        val started = fightStartMs
        if (started == 0L) {
            return Snapshot(false, 0, 0, 0, 0, 0, 0, 0, emptyList(), emptyMap())
        }
        // Fight duration: first hit of the fight → last hit, at least 1 ms.
        val dur = (fightLastHitMs - started).coerceAtLeast(1)
        // One copy is used for both recentHits and the per-attack tally, so the two agree even
        // while hits arrive concurrently.
        val all = events.toList()
        // Per-attack outgoing tally → attack name → (count, total damage).
        val byAttack = all.filter { it.outgoing }
            .groupBy { it.attack }
            .mapValues { (_, hs) -> hs.size to hs.sumOf { it.amount } }
        return Snapshot(
            running = true,
            fightDurationMs = dur,
            currentDps = currentDps(now),
            peakDps = fightPeakDps,
            totalOut = fightDamageOut,
            totalIn = fightDamageIn,
            hitsOut = fightHitsOut,
            hitsIn = fightHitsIn,
            recentHits = all,
            byAttackOut = byAttack,
        )
    }

    /** Clear the current fight and zero the totals. */
    fun resetFight() {
        // Events are cleared before the start time is zeroed. A concurrent recordHit can
        // interleave, since these fields are not updated together atomically.
        events.clear()
        fightStartMs = 0
        fightLastHitMs = 0
        fightDamageOut = 0
        fightDamageIn = 0
        fightPeakDps = 0
        fightHitsOut = 0
        fightHitsIn = 0
    }

    /** No-op; MSDP data is not used. */
    fun ingestMsdp(@Suppress("UNUSED_PARAMETER") msdp: Map<String, String>) {
        // intentional no-op
    }

    private fun recordHit(amount: Long, outgoing: Boolean, attack: String, now: Long) {
        // The first hit of either direction starts the fight. A 0 timestamp is the "no fight"
        // marker that running and snapshot test for.
        if (fightStartMs == 0L) fightStartMs = now
        fightLastHitMs = now
        events.addLast(Hit(now, amount, outgoing, attack))
        // Trims from the oldest end so at most HIT_LOG_CAP hits are kept. Current DPS, recentHits
        // and byAttackOut only see these retained hits, while the running totals keep counting
        // every hit.
        while (events.size > HIT_LOG_CAP) events.pollFirst()
        if (outgoing) { fightDamageOut += amount; fightHitsOut++ }
        else { fightDamageIn += amount; fightHitsIn++ }
        val cur = currentDps(now)
        // Peak is only re-evaluated when a hit lands, so it reflects the window at hit times, not
        // decay between hits.
        if (cur > fightPeakDps) fightPeakDps = cur
    }

    private fun currentDps(nowMs: Long): Long {
        val cutoff = nowMs - DPS_WINDOW_MS
        val sum = events.asSequence()
            .filter { it.outgoing && it.tsMs >= cutoff }
            .sumOf { it.amount }
        // Sum over the window scaled to per-second. For example, 46,000 outgoing damage inside the
        // 10 s window gives 46,000 * 1000 / 10,000 = 4,600 DPS. The divisor is always the full
        // window, even early in a fight.
        return sum * 1000L / DPS_WINDOW_MS
    }

    companion object {
        const val DPS_WINDOW_MS = 10_000L
        // Maximum number of hits kept in the event log.
        private const val HIT_LOG_CAP = 200
    }
}
