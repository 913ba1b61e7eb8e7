package com.bravitix.client

/**
 * Static holder for the installed [KeyValueStore]. Defaults to an [InMemoryKeyValueStore] until
 * [install] is called.
 */
object Prefs {
    /**
     * Volatile so a store installed on one thread is seen by readers on every other thread.
     */
    @Volatile
    private var current: KeyValueStore = InMemoryKeyValueStore()

    fun install(store: KeyValueStore) {
        current = store
    }

    fun get(): KeyValueStore = current
}
