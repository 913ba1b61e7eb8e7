package com.bravitix.client

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.security.MessageDigest

/**
 * JSON-over-HTTP client of the profile sync service. The base URL is the [Prefs] setting
 * [BASE_URL_KEY] (default [DEFAULT_BASE_URL]); calls after login carry the token as a bearer,
 * and a 401 answer means the token is no longer valid ([Result.loggedOut]).
 *
 * API: POST login, GET slots, GET/PUT slots/{slot}, POST rotate, POST logout.
 */
object ProfileSync {

    /** The key's "websync" prefix keeps it out of SyncEnvelope exports. */
    const val BASE_URL_KEY = "websync_base_url"
    const val DEFAULT_BASE_URL = "https://sync.example"

    /** ok = 2xx; loggedOut = 401; json = the answer's body; error = the service's message or the failure. */
    class Result(val ok: Boolean, val loggedOut: Boolean, val json: JSONObject?, val error: String?)

    fun login(user: String, pass: String, deviceName: String, platform: String, clientVersion: String): Result =
        call("POST", "login", null, JSONObject().put("username", user).put("password", pass)
            .put("deviceName", deviceName).put("platform", platform).put("clientVersion", clientVersion))

    /** Answers `{"slots":[{slot, sha256, deviceName, updatedAt, size}]}`. */
    fun list(token: String): Result = call("GET", "slots", token, null)

    /** Answers the slot's metadata plus its `content`. */
    fun getSlot(token: String, slot: String): Result = call("GET", slotPath(slot), token, null)

    fun putSlot(token: String, slot: String, content: String): Result =
        call("PUT", slotPath(slot), token, JSONObject().put("content", content))

    /** Answers a fresh `token`; the old one stops working. */
    fun rotate(token: String): Result = call("POST", "rotate", token, null)

    fun logout(token: String): Result = call("POST", "logout", token, null)

    /** SHA-256 of [text]'s UTF-8 bytes as lower-case hex, as the service reports for each slot. */
    fun sha256Hex(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * The slot name is the SyncEnvelope plugin prefix followed by the plugin's file name.
     */
    fun slotNameForPlugin(fileName: String): String = SyncEnvelope.SLOT_PLUGIN_PREFIX + fileName

    /**
     * The slot is form-encoded as one path segment: "my slot/a" becomes "slots/my+slot%2Fa", so a
     * '/' never adds a path level.
     */
    private fun slotPath(slot: String) = "slots/" + URLEncoder.encode(slot, Charsets.UTF_8)

    /**
     * Never throws: any failure, a malformed base URL included, becomes a Result with ok and
     * loggedOut both false.
     */
    private fun call(method: String, path: String, token: String?, body: JSONObject?): Result = try {
        // getString may still answer null, so the default is applied a second time.
        val base = Prefs.get().getString(BASE_URL_KEY, DEFAULT_BASE_URL) ?: DEFAULT_BASE_URL
        // Trailing slashes of the base are dropped, so the base and the path are joined by exactly
        // one '/'.
        val conn = URI(base.trimEnd('/') + "/" + path).toURL().openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            // Allows 8 s to connect and 30 s for each read.
            conn.connectTimeout = 8_000
            conn.readTimeout = 30_000
            conn.setRequestProperty("Accept", "application/json")
            token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                // Only calls with a body open the output stream; GET calls send none.
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Reading the status code sends the request and waits for the answer.
            val code = conn.responseCode
            // Bodies of 4xx and 5xx answers come from errorStream; a missing stream gives an empty
            // text.
            val text = (if (code < 400) conn.inputStream else conn.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            // An empty or non-JSON body gives json null rather than a failure.
            val json = runCatching { JSONObject(text) }.getOrNull()
            val ok = code in 200..299
            // A 3xx answer is not ok either. The error is the body's non-blank "error" field, else
            // "HTTP <code>": a 500 without JSON gives "HTTP 500".
            Result(ok, code == 401, json,
                if (ok) null else json?.optString("error")?.ifBlank { null } ?: "HTTP $code")
        } finally {
            // Runs even when reading the answer throws.
            conn.disconnect()
        }
    } catch (t: Throwable) {
        // A Throwable without a message is reported by its class name, e.g.
        // "SocketTimeoutException".
        Result(false, false, null, t.message ?: t.javaClass.simpleName)
    }
}
