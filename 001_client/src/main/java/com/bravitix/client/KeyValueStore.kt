/*
 * Declares typed get and put pairs over string keys, where each getter takes a fallback default,
 * plus a presence check, removal and a map of all entries.
 */
package com.bravitix.client

/**
 * Minimal key-value store abstraction, as returned by [Prefs].
 */
interface KeyValueStore {
    /**
     * Only the string pair is nullable, so the default here can be left out and then is null.
     */
    fun getString(key: String, default: String? = null): String?
    fun putString(key: String, value: String?)
    fun getBoolean(key: String, default: Boolean): Boolean
    fun putBoolean(key: String, value: Boolean)
    fun getInt(key: String, default: Int): Int
    fun putInt(key: String, value: Int)
    fun getLong(key: String, default: Long): Long
    fun putLong(key: String, value: Long)
    fun getFloat(key: String, default: Float): Float
    fun putFloat(key: String, value: Float)
    fun contains(key: String): Boolean
    fun remove(key: String)
    fun all(): Map<String, Any?>
}
