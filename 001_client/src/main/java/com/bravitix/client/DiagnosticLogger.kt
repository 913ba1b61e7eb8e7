package com.bravitix.client

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Logger implementation that writes to a circular memory buffer.
 * Use this for diagnostic logging that can be viewed in the app.
 */
object DiagnosticLogger : Logger {
    private val logBuffer = mutableListOf<String>()
    private const val MAX_LINES = 500
    private val lock = Any()
    private val dateFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    /**
     * Runtime toggle for diagnostic logging. Defaults to true.
     */
    @Volatile
    private var runtimeEnabled: Boolean = true

    /**
     * Enable or disable diagnostic logging at runtime.
     */
    fun setEnabled(enabled: Boolean) {
        runtimeEnabled = enabled
    }

    /**
     * Check if diagnostic logging is currently enabled.
     */
    fun isEnabled(): Boolean = runtimeEnabled

    override val enabled: Boolean
        get() = runtimeEnabled

    override fun log(tag: String, message: String) {
        // Checked outside the lock, so a call racing with setEnabled(false) may still append one
        // line.
        if (!runtimeEnabled) return
        // SimpleDateFormat is not thread-safe, so formatting happens under the same lock as the
        // buffer.
        synchronized(lock) {
            val timestamp = dateFormat.format(Date())
            val threadName = Thread.currentThread().name
            val logLine = "[$timestamp] [$threadName] [$tag] $message"
            logBuffer.add(logLine)
            if (logBuffer.size > MAX_LINES) {
                // Drops the oldest line once the buffer exceeds MAX_LINES, so at most 500 entries
                // are kept. A logException entry counts as one entry despite its multiple lines.
                logBuffer.removeAt(0)  // Keep only last MAX_LINES
            }
        }
    }

    override fun logException(tag: String, message: String, throwable: Throwable) {
        if (!runtimeEnabled) return
        synchronized(lock) {
            val timestamp = dateFormat.format(Date())
            val threadName = Thread.currentThread().name
            val logLine = "[$timestamp] [$threadName] [$tag] $message\n${throwable.stackTraceToString()}"
            logBuffer.add(logLine)
            if (logBuffer.size > MAX_LINES) {
                logBuffer.removeAt(0)
            }
        }
    }

    /**
     * Retrieve all logged lines.
     * @return String with all log lines joined by newlines
     */
    fun getLogContents(): String = synchronized(lock) {
        // An empty buffer returns a placeholder instead of an empty string.
        if (logBuffer.isEmpty()) "(no logs yet)"
        else logBuffer.joinToString("\n")
    }

    /**
     * Clear all logs from memory.
     */
    fun clearLogs() {
        synchronized(lock) {
            logBuffer.clear()
        }
    }
}
