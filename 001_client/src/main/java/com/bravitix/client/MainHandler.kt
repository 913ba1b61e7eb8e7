package com.bravitix.client

/**
 * Abstraction over main-thread `post` / `postDelayed`, so callers can marshal work onto the
 * main thread or schedule delays without naming a platform handler class.
 */
interface MainHandler {
    /**
     * The Boolean result reports whether the runnable was accepted.
     */
    fun post(runnable: () -> Unit): Boolean
    fun postDelayed(delayMs: Long, runnable: () -> Unit): Boolean
}
