package com.bravitix.client.lua54

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

import kotlin.jvm.JvmStatic

/**
 * Process-global registry that lets the in-process Lua 5.4 engine
 * call back into Kotlin code.  Each entry is keyed by a Long id that
 * the native side passes back across JNI.
 *
 * The id space is shared across all live Lua54Engine instances; every
 * registration gets a distinct id.  Engine.close() cleans up only its
 * own ids.
 */
internal object CallbackRegistry {

    private val callbacks = ConcurrentHashMap<Long, (Array<Any>) -> Any?>()
    /**
     * Ids start at 1, so id 0 is never issued. getAndIncrement keeps ids distinct across threads.
     */
    private val nextId    = AtomicLong(1L)

    /** Register a Kotlin lambda; returns the JNI dispatch id. */
    fun register(fn: (Array<Any>) -> Any?): Long {
        val id = nextId.getAndIncrement()
        callbacks[id] = fn
        return id
    }

    /**
     * Removing an unknown or already removed id does nothing, so repeated cleanup is harmless.
     */
    fun unregister(id: Long) {
        callbacks.remove(id)
    }

    /**
     * Called from native code to invoke a Kotlin callback.  Returns
     * whatever the callback returns, or null for an unknown id.  Any
     * exception thrown by the callback is caught and returned as an
     * error message string instead.
     */
    @JvmStatic
    fun dispatch(id: Long, args: Array<Any>): Any? {
        val fn = callbacks[id] ?: return null
        return try {
            // A thrown exception comes back as a String value, the same type a callback could
            // return normally.
            fn(args)
        } catch (t: Throwable) {
            "[Lua54] Kotlin callback $id threw: ${t.javaClass.simpleName}: ${t.message}"
        }
    }
}
