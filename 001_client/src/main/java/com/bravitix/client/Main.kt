package com.bravitix.client

/**
 * Static holder for the main-thread [MainHandler]. Defaults to [NoopMainHandler] until
 * [install] is called.
 */
object Main {
    /**
     * Volatile so the installed handler is visible across threads.
     */
    @Volatile
    private var current: MainHandler = NoopMainHandler

    fun install(handler: MainHandler) {
        current = handler
    }

    fun get(): MainHandler = current
}
