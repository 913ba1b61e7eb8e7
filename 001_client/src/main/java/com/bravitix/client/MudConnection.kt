package com.bravitix.client

import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * TCP connection to the MUD server.
 * Handles raw socket I/O, Telnet negotiation, MSDP parsing.
 */
class MudConnection(
    private val host: String,
    private val port: Int,
    private val handler: MainHandler,
    private val onConnected: () -> Unit,
    private val onDisconnected: () -> Unit,
    private val onText: (String) -> Unit,
    private val onMsdp: (Map<String, String>) -> Unit
) {
    /**
     * The parser starts with an 80x24 window; NAWS_COLS_CAP is reused so the initial width matches
     * what sendNaws will ever report.
     */
    private val parser = TelnetParser(NAWS_COLS_CAP, 24)

    companion object {
        /** Cap on the NAWS-advertised width. Clamping to 80 makes the server
         *  word-wrap its output at <= 80 columns. */
        const val NAWS_COLS_CAP = 80

        /** MSDP variables requested via REPORT once MSDP is negotiated. */
        private val MSDP_BRAVITIX_VARS = listOf(
            // Identity / meta
            "CHARACTER_NAME", "LEVEL", "RACE", "SERVER_ID",
            "UPDATE_TIME", "UPDATE_EPOCH",
            // Power level + resources
            "BASE_PL", "POWERLEVEL", "POWERLEVEL_MAX",
            "KI", "KI_MAX", "FATIGUE", "FATIGUE_MAX",
            "GODKI", "GODKI_MAX", "DARK_ENERGY", "MAX_DENERGY",
            "RAGE", "HUNGER", "THIRST",
            // Stats (current + base)
            "STR", "STR_BASE", "INT", "INT_BASE",
            "WIS", "WIS_BASE", "SPD", "SPD_BASE",
            "CON", "CON_BASE",
            // Combat rolls + armor
            "HITROLL", "DAMROLL", "ARMOR",
            // Gravity
            "MAX_GRAVITY", "ROOM_GRAVITY",
            // Currencies
            "ZENNI", "TOKENS", "EPOINTS",
            "UBS", "LBS",
            // Location
            "AREA_NAME", "ROOM_NAME", "ROOM_VNUM", "WORLD_TIME",
            // Status flags + buffs
            "AFFECTS", "BUFF_MASTERY",
            "HAS_ALL_DRAGONBALLS",
            // Opponent (combat tracking)
            "OPPONENT_NAME", "OPPONENT_HEALTH",
            "OPPONENT_HEALTH_MAX", "OPPONENT_LEVEL",
            "COMBO_HISTORY"
        )
    }
    private val sender = Executors.newSingleThreadExecutor()  // socket writes
    private val keepalive = Executors.newScheduledThreadPool(1)  // keepalive pings
    private var socket: Socket? = null
    private var output: OutputStream? = null
    private var keepaliveFuture: ScheduledFuture<*>? = null
    @Volatile private var running = false

    fun isDisconnected(): Boolean = !running

    fun connect() {
        if (running) return
        running = true
        Log.get().log("Network", "connect() called for $host:$port")

        Thread {
            var sock: Socket? = null
            try {
                sock = Socket()
                Log.get().log("Network", "Socket created, connecting to $host:$port...")
                sock.connect(InetSocketAddress(host, port), 10_000)

                // Set infinite read timeout. Telnet servers wait indefinitely for client input,
                // so 0 (infinite) is the appropriate behavior. TCP keep-alive will detect dead
                // connections if the server disappears without closing the socket.
                sock.soTimeout = 0

                // Enable TCP keep-alive at OS level to detect dead connections automatically.
                // If the server goes offline/crashes, the OS will send keepalive probes and
                // eventually mark the socket as dead, so the next read fails instead of hanging forever.
                sock.keepAlive = true

                socket = sock
                output = sock.getOutputStream()    // cache output stream for keepalive thread
                Log.get().log("Network", "✅ Connected to $host:$port, starting readLoop (TCP keep-alive enabled)")
                // Reset per connection so negotiation state from a previous socket does not leak
                // into this one.
                parser.reset()
                reportableVarsRequested = false
                reportableVars = null
                // Started before readLoop blocks; keepaliveFuture is non-null only while a
                // connection is up, which the early return in startKeepalive relies on.
                startKeepalive()                   // Start periodic keepalive
                handler.post { onConnected() }
                readLoop(sock)
            } catch (e: Exception) {
                Log.get().logException("Network", "❌ Connection failed", e)
            } finally {
                // Read before clearing so onDisconnected fires only when the thread stopped on its
                // own or after disconnect(), not when connect() failed before running was seen;
                // both set running false, so this distinguishes nothing once disconnect() has run.
                val wasRunning = running  // Check before we set it to false
                // cancel(false) lets a NOP already being written finish; output is nulled below,
                // so later runs write nothing.
                keepaliveFuture?.cancel(false)
                keepaliveFuture = null
                try { socket?.close() } catch (_: IOException) {}
                socket = null
                output = null
                // Cleared last, so a reconnect's connect() starts its thread only after this cleanup
                // and keeps its own keepalive, socket and output. disconnect() clears it sooner, but
                // it also ends both executors, so no connection works on this instance after it.
                running = false
                Log.get().log("Network", "Thread cleanup: wasRunning=$wasRunning")
                if (wasRunning) {
                    Log.get().log("Network", "Posting onDisconnected()")
                    handler.post { onDisconnected() }
                }
            }
        }.apply { isDaemon = true }.start()
    }

    private fun readLoop(sock: Socket) {
        val buf = ByteArray(4096)
        val input = sock.getInputStream()
        var n = 0
        var readCount = 0
        Log.get().log("Network", "readLoop started, waiting for data...")

        while (running) {
            try {
                n = input.read(buf)
                if (n < 0) {
                    Log.get().log("Network", "❌ Socket closed (n < 0) after $readCount reads")
                    break
                }
                readCount++
                if (readCount % 100 == 0) {
                    Log.get().log("Network", "📊 Received $readCount packets so far...")
                }
            } catch (e: SocketTimeoutException) {
                // With soTimeout 0 this branch is not normally reached.
                Log.get().log("Network", "⚠️ Socket read timeout (5min with no data) - keepalive may have failed or connection is stalled after $readCount reads")
                break
            } catch (e: IOException) {
                Log.get().logException("Network", "❌ Read exception after $readCount reads", e)
                break
            }

            // copyOf(n) hands the parser only the bytes read this time, since buf is reused and
            // may hold stale data past n.
            val result = parser.process(buf.copyOf(n))

            // Send Telnet negotiation responses
            var agreedMsdp = false
            for (resp in result.responses) {
                rawWrite(resp)
                // Detect our DO/WILL MSDP reply (IAC DO|WILL MSDP)
                if (resp.size == 3 && resp[2] == 69.toByte() &&
                    (resp[1] == 0xFD.toByte() || resp[1] == 0xFB.toByte())) {
                    agreedMsdp = true
                }
            }

            // After MSDP is agreed, send REPORT calls
            if (agreedMsdp) {
                Log.get().log("Network", "✅ MSDP negotiated, sending reports")
                // Reports are sent on the reader thread after the negotiation replies are written,
                // so the server sees the agreement before any REPORT.
                sendMsdpReports()
            }

            // Dispatch MSDP variables
            if (result.msdp.isNotEmpty()) {
                // A snapshot is posted because the handler runs later, on another thread, while
                // the parser may reuse its map.
                val copy = result.msdp.toMap()
                handler.post { onMsdp(copy) }
            }

            // Dispatch visible text
            if (result.text.isNotEmpty()) {
                val text = result.text
                val posted = handler.post { dispatchText(text) }
                if (!posted) {
                    Log.get().log("Network", "⚠️ HANDLER POST FAILED for text, queue full?")
                }
            }
        }
        Log.get().log("Network", "❌ readLoop exited after $readCount reads")
    }

    private fun dispatchText(raw: String) {
        onText(raw)
    }

    /**
     * Build and send all MSDP REPORT requests for hardcoded CK-MUD variables.
     * Called when MSDP is agreed with the server; REPORTABLE_VARIABLES is requested once per connection.
     */
    private fun sendMsdpReports() {
        // Request REPORTABLE_VARIABLES for dynamic discovery
        if (!reportableVarsRequested) {
            // Set before sending so a second MSDP agreement on this connection does not repeat the
            // request; connect() clears it for the next connection.
            reportableVarsRequested = true
            Log.get().log("Network", "📋 Requesting REPORTABLE_VARIABLES for dynamic discovery...")
            sendMsdpRequest("REPORTABLE_VARIABLES")
        }

        // Also send our pre-defined list as base set
        for (varName in MSDP_BRAVITIX_VARS) {
            sendMsdpRequest(varName)
        }
    }

    /** Build one IAC SB MSDP VAR "REPORT" VAL <varName> IAC SE packet and send it. */
    private fun sendMsdpRequest(varName: String) {
        // Names are sent as US-ASCII; characters outside it become replacement bytes.
        val v = varName.toByteArray(Charsets.US_ASCII)
        val r = "REPORT".toByteArray(Charsets.US_ASCII)
        var i = 0
        // 4 header bytes (IAC SB MSDP VAR), "REPORT", 1 VAL byte, the name, 2 trailer bytes. For
        // "KI": 4 + 6 + 1 + 2 + 2 = 15 bytes.
        val pkt = ByteArray(4 + r.size + 1 + v.size + 2)
        pkt[i++] = 0xFF.toByte()  // IAC
        pkt[i++] = 0xFA.toByte()  // SB
        pkt[i++] = 69             // MSDP
        pkt[i++] = 1              // MSDP_VAR
        for (b in r) pkt[i++] = b
        pkt[i++] = 2              // MSDP_VAL
        for (b in v) pkt[i++] = b
        pkt[i++] = 0xFF.toByte()  // IAC
        pkt[i++] = 0xF0.toByte()  // SE
        rawWrite(pkt)
    }

    /** Track if we've already requested REPORTABLE_VARIABLES on this connection to avoid duplicates. */
    @Volatile private var reportableVarsRequested = false

    /** Dynamically discovered variables from REPORTABLE_VARIABLES MSDP command. */
    @Volatile private var reportableVars: List<String>? = null

    /**
     * Parses the comma- or whitespace-delimited REPORTABLE_VARIABLES list, caches it
     * and sends a REPORT request for each variable. Only the first non-empty list of a connection is used.
     */
    fun requestMsdpVariables(varList: String) {
        // Later lists are ignored even if they differ; a list that is all whitespace leaves it
        // unset so a later call can still succeed.
        if (reportableVars != null) return  // already set

        val vars = varList.split(Regex("[\\s,]+")).filter { it.isNotEmpty() }
        if (vars.isEmpty()) return

        reportableVars = vars
        Log.get().log("Network", "✅ Discovered ${vars.size} MSDP variables, requesting all...")
        for (v in vars) {
            sendMsdpRequest(v)
        }
    }

    /** Low-level socket write – called from readLoop thread (synchronous) and sender thread (async). */
    internal fun rawWrite(bytes: ByteArray) {
        try {
            // Writes are dropped silently when not connected or when the socket fails; the read
            // loop is what detects a dead connection.
            output?.write(bytes)
        } catch (_: IOException) {}
    }

    /**
     * Sends an IAC SB NAWS subnegotiation with the terminal's new size.
     * The width is clamped to NAWS_COLS_CAP; the packet is written on the sender thread.
     */
    fun sendNaws(cols: Int, rows: Int) {
        // Clamp the advertised width to 1..NAWS_COLS_CAP.
        val reportedCols = cols.coerceIn(1, NAWS_COLS_CAP)
        sender.execute {
            val pkt = byteArrayOf(
                0xFF.toByte(),  // IAC
                0xFA.toByte(),  // SB
                31,             // NAWS
                (reportedCols shr 8).toByte(), reportedCols.toByte(),
                (rows  shr 8).toByte(), rows.toByte(),
                0xFF.toByte(),  // IAC
                0xF0.toByte()   // SE
            )
            rawWrite(pkt)
        }
    }

    fun send(bytes: ByteArray) {
        sender.execute { rawWrite(bytes) }
    }

    fun disconnect() {
        running = false
        // Queued behind pending sends so already submitted writes go out before the close.
        sender.execute {
            // Closing the socket unblocks the read in readLoop, which then runs the cleanup in
            // connect().
            try { socket?.close() } catch (_: IOException) {}
        }
        // The queued close still runs; both threads then end so the JVM can exit.
        sender.shutdown()
        keepalive.shutdownNow()
    }

    /**
     * Request MSDP renegotiation.
     * Sends DO MSDP to trigger server's MSDP data sending.
     */
    fun renegotiateMsdp() {
        if (!running) return
        Log.get().log("Network", "🔄 Renegotiating MSDP...")
        val doMsdp = byteArrayOf(
            0xFF.toByte(),  // IAC
            0xFD.toByte(),  // DO
            69              // MSDP
        )
        sender.execute { rawWrite(doMsdp) }
    }

    /**
     * Disconnect MSDP - tells server to stop sending MSDP data (DONT MSDP).
     */
    fun disconnectMsdp() {
        if (!running) return
        Log.get().log("Network", "🔌 Disconnecting MSDP...")
        val dont = byteArrayOf(
            0xFF.toByte(),  // IAC
            0xFE.toByte(),  // DONT
            69              // MSDP
        )
        sender.execute { rawWrite(dont) }
    }

    /**
     * Start the keepalive timer.
     * Sends NOP (Telnet "IAC NOP") every 30 seconds to prevent server-side idle timeouts.
     */
    private fun startKeepalive() {
        if (keepaliveFuture != null) return  // already running

        // First NOP goes out 30 seconds after connect, then every 30 seconds.
        keepaliveFuture = keepalive.scheduleAtFixedRate({
            sendKeepalive()
        }, 30, 30, TimeUnit.SECONDS)
        Log.get().log("Network", "✅ Keepalive started (30s interval, OS TCP keep-alive enabled)")
    }

    private var lastKeepaliveSent: Long = System.currentTimeMillis()

    /**
     * Send a Telnet NOP (no-op) byte sequence.
     * This is safe and doesn't trigger any MUD action.
     */
    private fun sendKeepalive() {
        if (!running) return
        try {
            // If socket is broken, this will throw IOException
            val nop = byteArrayOf(
                0xFF.toByte(),  // IAC
                241.toByte()    // NOP command
            )
            // Called from both the keepalive thread and the sender thread, so NOPs can interleave
            // with other writes at packet boundaries.
            output?.write(nop)
            lastKeepaliveSent = System.currentTimeMillis()
            Log.get().log("Network", "♡ Keepalive NOP sent")
        } catch (e: Exception) {
            Log.get().log("Network", "⚠️ Keepalive FAILED: ${e.message} - output may be closed")
            // Don't disconnect here - let the readLoop handle it. If the socket is truly dead,
            // the read will fail and trigger onDisconnected().
        }
    }

    /**
     * Trigger an immediate keepalive on the sender thread.
     */
    fun sendKeepaliveNow() {
        if (!running) return
        try {
            // Runs sendKeepalive on the sender thread so it is ordered after queued sends.
            sender.execute {
                sendKeepalive()
            }
        } catch (_: RejectedExecutionException) {
            // Executor shutdown, ignore
        }
    }

}
