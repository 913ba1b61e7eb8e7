package com.bravitix.desktop

import com.bravitix.client.Log
import com.bravitix.client.Prefs
import com.bravitix.client.ProfileSync

/**
 * Holder of the sync service's session token and user name, kept in Prefs under "websync_" keys,
 * which SyncEnvelope never exports nor overwrites.
 */
object WebSync {
    private const val KEY_TOKEN = "websync_token"
    private const val KEY_USERNAME = "websync_username"

    fun isLoggedIn(): Boolean = token() != null

    /**
     * A blank stored token counts as none, so isLoggedIn is false for it.
     */
    fun token(): String? = Prefs.get().getString(KEY_TOKEN, null)?.ifBlank { null }

    fun setToken(t: String) = Prefs.get().putString(KEY_TOKEN, t)

    /**
     * The user name goes with the token, so no name is left without a session.
     */
    fun clear() {
        Prefs.get().remove(KEY_TOKEN)
        Prefs.get().remove(KEY_USERNAME)
    }

    var username: String?
        get() = Prefs.get().getString(KEY_USERNAME, null)
        set(value) = Prefs.get().putString(KEY_USERNAME, value)

    /** The name the service records as a slot's uploading device. */
    fun deviceName(): String =
        System.getenv("COMPUTERNAME") ?: System.getenv("HOSTNAME") ?: "Desktop (${System.getProperty("os.name")})"

    fun clientVersion(): String = DesktopBuildInfo.VERSION_NAME

    /**
     * With a token, trade it for a fresh one so a leaked token stops working at the next launch;
     * a logged-out answer clears it, any other failure (e.g. offline) keeps it.
     */
    fun rotateOnLaunch() {
        // Without a token there is no call at all.
        val tok = token() ?: return
        val r = ProfileSync.rotate(tok)
        // Only a 64-character token is accepted. Any other answer falls through, and the old token
        // stays unless the service says logged out.
        val fresh = r.json?.optString("token")?.takeIf { it.length == 64 }
        when {
            r.ok && fresh != null -> setToken(fresh)
            r.loggedOut -> clear()
            else -> Log.get().log("WebSync", "token rotation failed: ${r.error}")
        }
    }
}
