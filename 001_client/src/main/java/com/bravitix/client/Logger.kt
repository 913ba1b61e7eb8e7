package com.bravitix.client

/**
 * Logging abstraction. An implementation is installed via [Log.install]; callers
 * go through [Log.get].
 */
interface Logger {
    /**
     * Implementations are reached only through Log.get().
     */
    fun log(tag: String, message: String)
    fun logException(tag: String, message: String, throwable: Throwable)
    /** Whether this logger is enabled. */
    val enabled: Boolean
}
