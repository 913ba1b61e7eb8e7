/*
 * Keeps preference values in one map of untyped values, with every access synchronized on the
 * instance. Each typed getter casts the stored value and falls back to the caller's default when
 * the key is absent or holds another type.
 */
package com.bravitix.client

/** In-memory [KeyValueStore] backed by a map. */
class InMemoryKeyValueStore : KeyValueStore {
    private val data = mutableMapOf<String, Any>()

    @Synchronized override fun getString(key: String, defaultValue: String?): String? =
        (data[key] as? String) ?: defaultValue
    @Synchronized override fun putString(key: String, value: String?) {
        // Putting null removes the key, so a later getString returns the caller's default rather
        // than null.
        if (value == null) data.remove(key) else data[key] = value
    }
    @Synchronized override fun getBoolean(key: String, defaultValue: Boolean): Boolean =
        (data[key] as? Boolean) ?: defaultValue
    @Synchronized override fun putBoolean(key: String, value: Boolean) { data[key] = value }
    /**
     * The cast does no numeric conversion, so a key written by putLong or putFloat reads back here
     * as the default.
     */
    @Synchronized override fun getInt(key: String, defaultValue: Int): Int =
        (data[key] as? Int) ?: defaultValue
    @Synchronized override fun putInt(key: String, value: Int) { data[key] = value }
    @Synchronized override fun getLong(key: String, defaultValue: Long): Long =
        (data[key] as? Long) ?: defaultValue
    @Synchronized override fun putLong(key: String, value: Long) { data[key] = value }
    @Synchronized override fun getFloat(key: String, defaultValue: Float): Float =
        (data[key] as? Float) ?: defaultValue
    @Synchronized override fun putFloat(key: String, value: Float) { data[key] = value }
    @Synchronized override fun contains(key: String): Boolean = data.containsKey(key)
    @Synchronized override fun remove(key: String) { data.remove(key) }
    /**
     * Returns a copy, so callers can iterate it without holding the lock.
     */
    @Synchronized override fun all(): Map<String, Any> = data.toMap()
}
