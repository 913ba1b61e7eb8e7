/*
 * Tests ProfileSync's login, slot, rotation and logout calls, and SyncEnvelope's build, parse and
 * apply, against a SyncServer started fresh for each test. Setup installs an in-memory Prefs store
 * and writes the server's real port under ProfileSync.BASE_URL_KEY, which is how ProfileSync is
 * pointed at the server. Most tests log in first and pass the token on. A token that no longer
 * works shows up as loggedOut on the next result.
 */
package com.bravitix.client

import com.bravitix.stubs.SyncServer
import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** ProfileSync and SyncEnvelope against the stand-in sync service on a free local port. */
class ProfileSyncTest {
    /**
     * A new server for each test, so no slot or token carries over from an earlier test.
     */
    private lateinit var server: HttpServer

    @BeforeEach
    fun start() {
        // Port 0 lets the system pick a free port, and the chosen one is read back from
        // server.address.
        server = SyncServer(mapOf("alice" to "pw"), emptyMap()).start(0)
        // Prefs must be installed before the next line, which writes into whatever store
        // Prefs.get() returns.
        Prefs.install(InMemoryKeyValueStore())
        Prefs.get().putString(ProfileSync.BASE_URL_KEY, "http://127.0.0.1:${server.address.port}")
    }

    @AfterEach
    fun stop() = server.stop(0)

    /**
     * The `!!` makes a failed login fail here at once, rather than in a puzzling way later.
     */
    private fun login(): String =
        ProfileSync.login("alice", "pw", "box", "desktop", "1.0").json!!.getString("token")

    @Test
    fun loginGivesTokenAndWrongPasswordIsRefused() {
        val bad = ProfileSync.login("alice", "nope", "box", "desktop", "1.0")
        assertFalse(bad.ok)
        assertEquals("Invalid username or password.", bad.error)
        // A good login's token is 64 characters long.
        assertEquals(64, login().length)
    }

    @Test
    fun putListGetCarryHashAndDevice() {
        val tok = login()
        val slot = ProfileSync.slotNameForPlugin("a b+c.lua")
        // The content has a non-ASCII character, so the server's sha256 matches sha256Hex only if
        // both hash the same encoded bytes.
        assertTrue(ProfileSync.putSlot(tok, slot, "print('é')").ok)
        // Only one slot was put, so the first entry is that slot.
        val entry = ProfileSync.list(tok).json!!.getJSONArray("slots").getJSONObject(0)
        assertEquals(slot, entry.getString("slot"))
        assertEquals(ProfileSync.sha256Hex("print('é')"), entry.getString("sha256"))
        // The listing reports the device name that was given at login.
        assertEquals("box", entry.getString("deviceName"))
        assertEquals("print('é')", ProfileSync.getSlot(tok, slot).json!!.getString("content"))
    }

    @Test
    fun rotateKillsOldToken() {
        val old = login()
        val fresh = ProfileSync.rotate(old).json!!.getString("token")
        assertTrue(ProfileSync.list(fresh).ok)
        assertTrue(ProfileSync.list(old).loggedOut)
    }

    @Test
    fun logoutEndsSession() {
        val tok = login()
        assertTrue(ProfileSync.logout(tok).ok)
        assertTrue(ProfileSync.list(tok).loggedOut)
    }

    @Test
    fun envelopeRoundTripKeepsSecretsOut() {
        val tok = login()
        val src = InMemoryKeyValueStore().apply {
            putBoolean("features_autoloot", true)
            putFloat("font_size_terminal", 13.5f)
            putString("websync_token", "secret")
        }
        val blob = SyncEnvelope.build(src.all(), SyncEnvelope.Category.entries.toSet(), "desktop", "1.0", "now")
        ProfileSync.putSlot(tok, SyncEnvelope.SLOT_PREFS, blob)
        val parsed = SyncEnvelope.parse(ProfileSync.getSlot(tok, SyncEnvelope.SLOT_PREFS).json!!.getString("content"))!!
        val dst = InMemoryKeyValueStore()
        SyncEnvelope.apply(parsed, SyncEnvelope.Category.entries.toSet(), dst)
        assertTrue(dst.getBoolean("features_autoloot", false))
        assertEquals(13.5f, dst.getFloat("font_size_terminal", 0f))
        // Even with every category chosen on both ends, the token key does not reach dst.
        assertFalse(dst.contains("websync_token"))
    }

    @Test
    fun corruptEnvelopeOnPullParsesToNull() {
        val tok = login()
        // Truncated JSON is stored as given, and parse then gives null rather than throwing.
        ProfileSync.putSlot(tok, SyncEnvelope.SLOT_PREFS, "{\"formatVersion\": \"x\", truncated")
        assertNull(SyncEnvelope.parse(ProfileSync.getSlot(tok, SyncEnvelope.SLOT_PREFS).json!!.getString("content")))
    }
}
