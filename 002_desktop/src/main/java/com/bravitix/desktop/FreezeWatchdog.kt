package com.bravitix.desktop

import com.bravitix.client.DiagnosticLogger
import java.io.File
import java.time.LocalDateTime
import java.util.concurrent.atomic.AtomicLong
import javax.swing.SwingUtilities

/**
 * If Swing's EDT stops responding for [STALL_THRESHOLD_MS], capture every
 * live thread's stack trace to `freeze_dump.txt` so we can see exactly what's
 * blocking.
 *
 * Mechanism: a daemon thread posts a trivial no-op to the EDT every
 * [PING_INTERVAL_MS] and records when it last actually ran. The same thread
 * then reads that timestamp — if the EDT hasn't processed the ping for longer
 * than the threshold, it's stuck, so dump every thread's stack once (the
 * `dumpedThisEpisode` guard prevents a flood for a single stall).
 *
 * Safe to leave running permanently: the overhead is one tiny EDT event per
 * second in the common case.
 */
object FreezeWatchdog {
    private const val STALL_THRESHOLD_MS = 5_000L // 5s with no EDT progress = freeze
    private const val PING_INTERVAL_MS = 1_000L
    @Volatile private var started = false

    fun start(dumpDir: File?) {
        // Repeat calls return early, so only one watchdog thread is ever started.
        if (started) return
        started = true
        // Starts at the current time so the first check does not see a stall before the EDT has
        // run a ping.
        val lastBeat = AtomicLong(System.currentTimeMillis())
        val t = Thread({
            var dumpedThisEpisode = false
            while (true) {
                try {
                    // Ping the EDT; SwingUtilities.invokeLater is cheap when
                    // the EDT is responsive.
                    SwingUtilities.invokeLater { lastBeat.set(System.currentTimeMillis()) }
                    Thread.sleep(PING_INTERVAL_MS)
                    val silentFor = System.currentTimeMillis() - lastBeat.get()
                    // With 1 s pings and a 5 s threshold, a freeze is reported roughly five to six
                    // seconds after the EDT last ran a ping.
                    if (silentFor > STALL_THRESHOLD_MS) {
                        // Only one dump is written per stall, however long it lasts.
                        if (!dumpedThisEpisode) {
                            dumpedThisEpisode = true
                            dump(dumpDir, silentFor)
                        }
                    } else if (dumpedThisEpisode && silentFor < 2_000) {
                        // EDT recovered — re-arm for the next stall.
                        dumpedThisEpisode = false
                        DiagnosticLogger.log("Watchdog", "UI recovered after stall")
                    }
                } catch (_: InterruptedException) {
                    // Interruption is the only way this loop exits.
                    return@Thread
                } catch (_: Throwable) {
                    // never let the watchdog itself die
                }
            }
        }, "freeze-watchdog")
        t.isDaemon = true
        // High priority helps the watchdog keep running while other threads are busy during a
        // stall.
        t.priority = Thread.MAX_PRIORITY
        t.start()
    }

    private fun dump(dumpDir: File?, silentForMs: Long) {
        val sb = StringBuilder()
        sb.append("=== BraviTix FREEZE DUMP @ ").append(LocalDateTime.now())
            .append("  (UI thread silent for ").append(silentForMs).append(" ms) ===\n\n")
        for ((th, stack) in Thread.getAllStackTraces()) {
            sb.append("Thread \"").append(th.name).append("\"  state=").append(th.state)
                .append(if (th.isDaemon) "  daemon" else "").append('\n')
            for (frame in stack) sb.append("    at ").append(frame).append('\n')
            sb.append('\n')
        }
        sb.append("=== end of dump ===\n\n")
        DiagnosticLogger.log("Watchdog", "UI THREAD STALLED ${silentForMs}ms — dump written to freeze_dump.txt")
        // Append the full dump to freeze_dump.txt in [dumpDir] (or the working directory).
        try {
            val dir = dumpDir ?: File(".")
            // The file is appended to, never truncated, so dumps from earlier stalls and runs
            // accumulate; write errors are ignored.
            File(dir, "freeze_dump.txt").appendText(sb.toString(), Charsets.UTF_8)
        } catch (_: Throwable) {}
    }
}
