package com.bravitix.desktop

import com.bravitix.client.MainHandler
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities

/**
 * Desktop implementation of [MainHandler].
 *
 * `post` routes onto the AWT Event Dispatch Thread via [SwingUtilities.invokeLater];
 * `postDelayed` uses a single daemon-thread [ScheduledExecutorService] to fire the
 * delay and then re-marshals the runnable onto the EDT so callers can safely touch
 * Compose state from inside it.
 */
class SwingMainHandler : MainHandler {

    /**
     * A daemon thread lets the JVM exit with delayed runnables still pending; those simply never
     * fire.
     */
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "bravitix-main-delayed").apply { isDaemon = true }
    }

    /**
     * Failures are reported as false rather than thrown, matching the Boolean contract of
     * MainHandler.
     */
    override fun post(runnable: () -> Unit): Boolean = try {
        SwingUtilities.invokeLater(runnable)
        true
    } catch (e: Exception) {
        false
    }

    override fun postDelayed(delayMs: Long, runnable: () -> Unit): Boolean = try {
        scheduler.schedule({
            // The scheduler thread only waits; the runnable itself always runs on the EDT.
            SwingUtilities.invokeLater(runnable)
        }, delayMs.coerceAtLeast(0L), TimeUnit.MILLISECONDS)
        true
    } catch (e: Exception) {
        false
    }
}
