package com.bravitix.client

/**
 * Contract for the plugin runtime.
 */
interface PluginEngine {
    /** Load and run a plugin script; `fileName` identifies the script. */
    fun runFile(source: String, fileName: String): String?

    /** Clear all plugin state. */
    fun reset()

    fun runTriggers(text: String)
    /**
     * Returns true when an alias consumed the input, so the caller should not send it as typed.
     */
    fun tryAlias(input: String): Boolean

    /** Raise a named event for plugin handlers with optional string args.
     *  Default no-op. */
    fun raiseEvent(eventName: String, vararg args: String) {}

    fun shutdown()

    val triggerCount: Int
    val aliasCount: Int
    val timerCount: Int
}
