package com.bravitix.client

/**
 * Static holder for the active [Logger]. Defaults to [NoopLogger] until [install] is called.
 */
object Log {
    /**
     * Volatile so a logger installed on one thread is visible to readers on others.
     */
    @Volatile
    private var current: Logger = NoopLogger

    fun install(logger: Logger) {
        current = logger
    }

    fun get(): Logger = current
}
