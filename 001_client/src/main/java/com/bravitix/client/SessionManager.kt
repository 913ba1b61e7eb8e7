package com.bravitix.client

import java.io.File
import java.util.Collections

/**
 * Manages multiple game sessions: opening, switching, and closing them.
 *
 * Each session stores its own (charName, host, port).
 * Sessions are matched by exact (charName, host, port) tuple.
 * A session opened without a character name gets an auto-generated anonymous name.
 */
object SessionManager {
    private val sessionList = Collections.synchronizedList(mutableListOf<GameSession>())
    /**
     * Either -1 with no active session, or an index into sessionList. It is written without the
     * list lock, so readers recheck the bounds.
     */
    @Volatile var activeIndex = -1
        private set
    const val MAX_SESSIONS = 16
    @Volatile private var anonCounter = 0

    // Plugin directory handed to every newly created session.
    @Volatile var defaultPluginDir: File? = null

    val activeSession: GameSession?
        get() = synchronized(sessionList) {
            if (activeIndex >= 0 && activeIndex < sessionList.size) sessionList[activeIndex] else null
        }

    val sessions: List<GameSession>
        get() = sessionList.toList()

    /** Generate an anonymous auto-generated name for a session without explicit character name. */
    private fun generateAnonymousName(): String {
        val ts = System.currentTimeMillis()
        // The increment is not atomic. The timestamp prefix keeps names apart when two calls read
        // the same counter value.
        val counter = anonCounter++
        return "Anonymous_${ts}_${counter}"
    }

    /** Create and activate a new session, or switch to an existing one with the same
     *  (charName, host, port). Returns null when the session limit is reached. */
    fun createAndActivate(charName: String, charPassword: String, host: String = "game.example", port: Int = 8500, mudName: String = ""): GameSession? {
        // If no char name provided, auto-generate one
        val finalCharName = charName.ifEmpty { generateAnonymousName() }

        // Always check first if already connected
        val existingIdx = findSessionIndex(finalCharName, host, port)
        // Reusing a match bypasses the session limit and opens no second connection.
        if (existingIdx >= 0) {
            switchTo(existingIdx)
            return activeSession
        }

        // Session limit check (only for new sessions)
        if (sessionList.size >= MAX_SESSIONS) return null

        val session = GameSession(finalCharName, charPassword, host, port, mudName)
        session.pluginDir = defaultPluginDir
        // This equals the slot the session is added to; close() renumbers slots afterwards to keep
        // them equal.
        session.sessionIndex = sessionList.size
        sessionList.add(session)
        activeIndex = sessionList.size - 1
        // The connection starts only after the session is listed and active.
        session.connection.connect()
        return session
    }

    /** Switch active session. */
    fun switchTo(index: Int) {
        if (index in 0 until sessionList.size) {
            activeIndex = index
        }
    }

    /** Close a session by index and destroy it. Returns true if no sessions remain. */
    fun close(index: Int): Boolean {
        // An out-of-range index closes nothing and just reports whether the list is empty.
        if (index < 0 || index >= sessionList.size) return sessionList.isEmpty()
        synchronized(sessionList) {
            // Destroy the session being closed
            sessionList[index].destroy()

            sessionList.removeAt(index)

            // Renumber the remaining sessions
            sessionList.forEachIndexed { i, session -> session.sessionIndex = i }

            // Adjust active index
            when {
                // Example: with sessions [A,B,C] and C active at 2, closing 0 gives [B,C] with C
                // active at 1.
                index < activeIndex -> activeIndex--
                index == activeIndex && sessionList.isNotEmpty() ->
                    activeIndex = if (index < sessionList.size) index else sessionList.size - 1
                index == activeIndex && sessionList.isEmpty() -> activeIndex = -1
            }
        }
        return sessionList.isEmpty()
    }

    /** Destroy and clear all sessions. */
    fun clear() {
        // Each session is destroyed before the list drops its reference.
        sessionList.forEach { it.destroy() }
        sessionList.clear()
        activeIndex = -1
    }

    /** Find session index by exact match. */
    fun findSessionIndex(charName: String, host: String = "game.example", port: Int = 8500): Int {
        // The defaults must match createAndActivate's defaults, or lookups will miss sessions
        // opened there.
        return sessionList.indexOfFirst {
            it.charName == charName && it.host == host && it.port == port
        }
    }

    /** Get all connected sessions with their indices. */
    fun getConnectedSessions(): List<Pair<Int, GameSession>> =
        synchronized(sessionList) { sessionList.mapIndexed { i, s -> i to s } }
            .filter { !it.second.connection.isDisconnected() }
}
