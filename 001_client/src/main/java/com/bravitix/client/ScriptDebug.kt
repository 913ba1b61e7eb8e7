package com.bravitix.client

import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Script debug trace: what aliases, triggers, timers, #if and variable lookups did. Events are
 * kept in a bounded ring and handed to listeners; safe to call from script threads.
 */
object ScriptDebug {

    enum class Category(val label: String) {
        ALIAS("Alias"),
        TRIGGER_FIRE("Trigger fire"),
        TRIGGER_TEST("Trigger test"),
        TIMER("Timer"),
        IF_EVAL("#if"),
        VAR_LOOKUP("Variable"),
        ERROR("Error"),
    }

    /**
     * The time is taken when the event is built, that is, when it is emitted.
     */
    class Event(val category: Category, val message: String, val timeMs: Long = System.currentTimeMillis()) {
        /**
         * A fresh formatter on each call, because SimpleDateFormat is not thread-safe and events
         * come from script threads.
         */
        fun format(): String =
            "${SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date(timeMs))} [${category.label}] $message"
    }

    interface Listener {
        /**
         * The default ignores the event, so a listener overrides only what it needs.
         */
        fun onEvent(e: Event) {}
    }

    private const val MAX_EVENTS = 1000

    /** Master switch; while off nothing is recorded. */
    @Volatile var enabled: Boolean = false
    /** Also record every trigger pattern test, not only the ones that fire. */
    @Volatile var verboseTriggerTests: Boolean = false
    /** Show the events in the terminal as notes. */
    @Volatile var inlineTerminal: Boolean = false

    private val ring = ArrayDeque<Event>()
    private val listeners = CopyOnWriteArrayList<Listener>()

    fun emit(category: Category, message: String) {
        // Checked first, so while off no Event is built and listeners hear nothing.
        if (!enabled) return
        val e = Event(category, message)
        synchronized(ring) {
            // A full ring drops its oldest event, so at most 1000 are ever kept.
            if (ring.size >= MAX_EVENTS) ring.removeFirst()
            ring.addLast(e)
        }
        // Listeners run on the emitting thread, outside the lock; one listener adding or removing
        // another does not disturb this loop.
        for (l in listeners) l.onEvent(e)
    }

    fun error(message: String) = emit(Category.ERROR, message)

    fun addListener(listener: Listener) { listeners.add(listener) }

    fun removeListener(listener: Listener) { listeners.remove(listener) }

    /**
     * The copy is taken under the lock, so it never sees a half-finished add.
     */
    fun snapshot(): List<Event> = synchronized(ring) { ring.toList() }

    fun clear() = synchronized(ring) { ring.clear() }
}
