package com.bravitix.client

/** MainHandler that drops every task; post and postDelayed always return false. */
object NoopMainHandler : MainHandler {
    /**
     * Returning false makes callers such as readLoop log a failed post for text.
     */
    override fun post(runnable: () -> Unit) = false
    override fun postDelayed(delayMs: Long, runnable: () -> Unit) = false
}
