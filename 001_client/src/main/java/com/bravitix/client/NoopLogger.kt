package com.bravitix.client

/** Logger that drops every message; the default until a real one is installed. */
object NoopLogger : Logger {
    override fun log(tag: String, message: String) {}
    override fun logException(tag: String, message: String, throwable: Throwable) {}
    /**
     * Reports false, since log and logException discard whatever they are given.
     */
    override val enabled: Boolean = false
}
