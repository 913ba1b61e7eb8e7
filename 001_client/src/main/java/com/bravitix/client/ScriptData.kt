package com.bravitix.client

import java.util.concurrent.CopyOnWriteArrayList

/**
 * One character's scripts. Copy-on-write lists, because script threads iterate them while the UI
 * edits them.
 */
class ScriptData {
    /**
     * Each write copies the whole array, so an iteration already running keeps seeing the list as
     * it was.
     */
    val aliases: MutableList<Alias> = CopyOnWriteArrayList()
    val triggers: MutableList<Trigger> = CopyOnWriteArrayList()
    val timers: MutableList<Timer> = CopyOnWriteArrayList()
    val variables: MutableList<Variable> = CopyOnWriteArrayList()
}
