// Stand-in for the profile sync sign-in service (sync.example) and for the update server
// (version.json and the zip it names); both are served by this one plain HTTP server on 127.0.0.1.
package com.bravitix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Sync API (JSON bodies, `Authorization: Bearer <token>`, 401 for an unknown token):
 * POST /login {username, password, deviceName} → {token, username} (403 on a wrong password);
 * GET /slots → {slots: [{slot, sha256, deviceName, updatedAt, size}]};
 * GET /slots/{slot} → that entry plus content; PUT /slots/{slot} {content};
 * POST /rotate → {token} (the old one stops working); POST /logout.
 *
 * Updates: GET /version.json → {buildNumber, versionName, zipUrl} from [update] ("build",
 * "version"; a missing one is left out), GET /update.zip → the folder [update]["zip-dir"] zipped,
 * or without one a zip holding that version.json.
 */
class SyncServer(private val accounts: Map<String, String>, private val update: Map<String, String>) {

    private class Session(val user: String, val device: String)
    private class Slot(val content: String, val sha256: String, val device: String, val updatedAt: String)

    private val sessions = HashMap<String, Session>()
    private val slots = HashMap<String, LinkedHashMap<String, Slot>>()
    private val random = SecureRandom()

    /** Binds 127.0.0.1:[port] (0 = any free port) and starts serving. */
    fun start(port: Int): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { ex -> try { synchronized(this@SyncServer) { handle(ex) } } finally { ex.close() } }
        start()
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath.trim('/')
        val slot =
            if (path.startsWith("slots/")) URLDecoder.decode(path.removePrefix("slots/"), Charsets.UTF_8) else null
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val s = sessions[token]
        when (val route = ex.requestMethod + " " + (if (slot != null) "slots/*" else path)) {
            "POST login" -> login(ex)
            "GET version.json" -> send(ex, 200, versionJson(ex).toString())
            "GET update.zip" -> send(ex, 200, zip(ex), "application/zip")
            "GET slots", "GET slots/*", "PUT slots/*", "POST rotate", "POST logout" -> when {
                s == null || token == null -> send(ex, 401, error("Not logged in or token expired."))
                route == "GET slots" -> send(ex, 200, JSONObject().put("slots",
                    JSONArray(slots[s.user].orEmpty().map { (name, v) -> meta(name, v) })).toString())
                route == "GET slots/*" -> slots[s.user]?.get(slot!!)
                    ?.let { send(ex, 200, meta(slot, it).put("content", it.content).toString()) }
                    ?: send(ex, 404, error("No such slot: $slot"))
                route == "PUT slots/*" -> {
                    val content = body(ex).optString("content", null)
                        ?: return send(ex, 400, error("Missing content."))
                    val v = Slot(
                        content,
                        sha256Hex(content),
                        s.device,
                        Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(),
                    )
                    slots.getOrPut(s.user) { LinkedHashMap() }[slot!!] = v
                    send(ex, 200, meta(slot, v).toString())
                }
                route == "POST rotate" -> {
                    sessions.remove(token)
                    send(ex, 200, JSONObject().put("token", newToken(s)).toString())
                }
                else -> {
                    sessions.remove(token)
                    send(ex, 200, JSONObject().put("ok", true).toString())
                }
            }
            else -> send(ex, 404, error("No such route: ${ex.requestMethod} /$path"))
        }
    }

    private fun login(ex: HttpExchange) {
        val b = body(ex)
        val user = b.optString("username")
        if (user.isEmpty() || accounts[user] != b.optString("password")) {
            return send(ex, 403, error("Invalid username or password."))
        }
        val token = newToken(Session(user, b.optString("deviceName", "?")))
        send(ex, 200, JSONObject().put("token", token).put("username", user).toString())
    }

    /** 32 random bytes as 64 lower-case hex characters, registered for [s]. */
    private fun newToken(s: Session): String {
        val token = ByteArray(32).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        sessions[token] = s
        return token
    }

    private fun meta(name: String, v: Slot) = JSONObject().put("slot", name).put("sha256", v.sha256)
        .put("deviceName", v.device).put("updatedAt", v.updatedAt).put("size", v.content.toByteArray().size)

    private fun versionJson(ex: HttpExchange) = JSONObject()
        .put("zipUrl", "http://" + ex.requestHeaders.getFirst("Host") + "/update.zip").apply {
            update["build"]?.let { put("buildNumber", it.toInt()) }
            update["version"]?.let { put("versionName", it) }
        }

    private fun zip(ex: HttpExchange): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            val dir = update["zip-dir"]?.let { File(it) }
            val files = dir?.walkTopDown()?.filter { it.isFile }
                ?.map { it.relativeTo(dir).invariantSeparatorsPath to it.readBytes() }
                ?: sequenceOf("version.json" to versionJson(ex).toString().toByteArray())
            for ((name, bytes) in files) {
                z.putNextEntry(ZipEntry(name)); z.write(bytes); z.closeEntry()
            }
        }
        return out.toByteArray()
    }

    private fun body(ex: HttpExchange) =
        runCatching { JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)) }.getOrDefault(JSONObject())

    private fun error(message: String) = JSONObject().put("error", message).toString()

    private fun send(ex: HttpExchange, code: Int, body: String) =
        send(ex, code, body.toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    companion object {
        private fun sha256Hex(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }

        /** `<port> [--build=N] [--version=NAME] [--zip-dir=DIR] user:pass ...`; returns the running server. */
        fun start(args: Array<String>): HttpServer {
            val (opts, users) = args.drop(1).partition { it.startsWith("--") }
            return SyncServer(
                users.associate { it.substringBefore(':') to it.substringAfter(':') },
                opts.associate { it.removePrefix("--").substringBefore('=') to it.substringAfter('=') },
            ).start(args[0].toInt())
        }
    }
}

fun main(args: Array<String>) {
    val server = SyncServer.start(args)
    println("SyncServer: http://127.0.0.1:${server.address.port} (sync API, /version.json, /update.zip)")
}
