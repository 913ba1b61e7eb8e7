package com.bravitix.client

/**
 * TelnetParser — byte-accurate RFC 854 / RFC 855 parsing layer.
 *
 * Telnet control sequences are stripped from the incoming bytes; the
 * remaining text bytes are decoded as UTF-8, holding back any incomplete
 * trailing sequence until the next buffer arrives.
 *
 * Handles:
 *   IAC IAC (0xFF 0xFF) → literal 0xFF byte in payload
 *   IAC WILL/WONT/DO/DONT <opt>
 *   IAC SB <opt> <…> IAC SE (subnegotiation, fully contained in one buffer)
 *   IAC SB <opt> <…> (subnegotiation split across buffers, saved in inSb state)
 *
 * Supports:
 *   NAWS, TTYPE "BraviTix-Android / XTERM-256COLOR / MTTS 141",
 *   CHARSET, MSDP WILL/DO negotiation
 *   MSDP parser: variable, value, table, array
 */
class TelnetParser(
    private val cols: Int = 80,
    private val rows: Int = 24
) {

    // ── TTYPE rotation ────────────────────────────────────────────────────────
    private var ttypeCount = 0

    /** Resets all per-connection state. */
    fun reset() {
        ttypeCount = 0
        partialUtf8 = ByteArray(0)
        inSb = false
        sbOpt = 0.toByte()
        sbPayload.clear()
        partialCmd = ByteArray(0)
    }

    // Holds trailing bytes of an incomplete UTF-8 sequence from the previous
    // buffer so they can be prepended to the next chunk before decoding.
    private var partialUtf8: ByteArray = ByteArray(0)

    // Subnegotiation state that persists across buffer boundaries.
    // When a buffer ends mid-SB (payload truncated by the read), we save the
    // option byte and accumulated payload here, then resume when the next
    // buffer arrives.
    private var inSb = false
    private var sbOpt: Byte = 0
    private val sbPayload = mutableListOf<Byte>()

    // A command cut off by the end of a buffer (a lone IAC, or a command still missing its option
    // byte) is held here and put in front of the next buffer.
    private var partialCmd: ByteArray = ByteArray(0)

    // ── Telnet commands / option bytes ────────────────────────────────────────
    companion object {
        private const val IAC             = 0xFF.toByte()
        private const val WILL            = 0xFB.toByte()
        private const val WONT            = 0xFC.toByte()
        private const val DO              = 0xFD.toByte()
        private const val DONT            = 0xFE.toByte()
        private const val SB              = 0xFA.toByte()
        private const val SE              = 0xF0.toByte()

        private const val OPT_ECHO       = 0x01.toByte()
        private const val OPT_SGA        = 0x03.toByte()  // Suppress Go-Ahead
        private const val OPT_TTYPE      = 0x18.toByte()
        private const val OPT_NAWS       = 0x1F.toByte()
        private const val OPT_CHARSET     = 0x2A.toByte()
        private const val OPT_MSDP       = 0x45.toByte()

        private const val MSDP_VAR            = 0x01.toByte()
        private const val MSDP_VAL            = 0x02.toByte()
        private const val MSDP_TABLE_OPEN     = 0x03.toByte()
        private const val MSDP_TABLE_CLOSE    = 0x04.toByte()
        private const val MSDP_ARRAY_OPEN      = 0x05.toByte()
        private const val MSDP_ARRAY_CLOSE     = 0x06.toByte()

        private val TTYPE_RESPONSES = listOf("BraviTix-Android", "XTERM-256COLOR", "MTTS 141")
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Parse raw wire bytes. Returns text (Telnet control bytes stripped,
     * MSDP parsed out) plus any reply bytes to write back to the server.
     *
     * \r\n sequences are not converted.
     */
    fun process(input: ByteArray): TelnetResult {
        val bytes = partialCmd + input
        partialCmd = ByteArray(0)
        // Text bytes can never exceed the input size.
        val textBuffer = ByteArray(bytes.size)
        var textLen = 0
        val msdp       = mutableMapOf<String, String>()
        val responses  = mutableListOf<ByteArray>()

        var i = 0

        // ── Resume an in-progress subnegotiation from the previous buffer ───────
        // sbPayload already holds the payload accumulated across buffers.
        if (inSb) {
            // Bytes are copied into sbPayload one at a time, so an IAC IAC inside the payload is
            // kept as two bytes rather than collapsed to one.
            while (i < bytes.size) {
                // SE is matched against the last payload byte, so an IAC that ended the previous
                // buffer still closes the SB when the next buffer starts with SE.
                if (bytes[i] == SE && sbPayload.lastOrNull() == IAC) {
                    // IAC SE found; drop the IAC from the payload, consume SE and dispatch the full SB.
                    sbPayload.removeAt(sbPayload.size - 1)
                    i++
                    dispatchSb(sbOpt, sbPayload.toByteArray(), msdp, responses)
                    inSb = false
                    sbOpt = 0.toByte()
                    sbPayload.clear()          // reset for the next SB
                    break
                } else {
                    sbPayload.add(bytes[i])    // accumulate
                    i++
                }
            }
            // Still inside SB (buffer ended before IAC SE seen) → return.
            // sbPayload already holds everything seen so far; next buffer resumes it.
            if (inSb) {
                // Nothing after the open SB is read as text, and partialUtf8 stays untouched until
                // a later call decodes text again.
                return TelnetResult(String(ByteArray(0), Charsets.UTF_8), msdp, responses)
            }
        }

        // ── Main processing loop ─────────────────────────────────────────────────
        while (i < bytes.size) {
            if (bytes[i] != IAC) {
                // This guard can never fail, because each input byte adds at most one text byte.
                if (textLen < textBuffer.size) textBuffer[textLen++] = bytes[i]
                i++
                continue
            }

            // SB..DONT are the five commands followed by an option byte (0xFA to 0xFE). One the
            // buffer cuts short is held back whole, so these breaks below are not reached.
            val cmdLen = if (i + 1 < bytes.size && bytes[i + 1] in SB..DONT) 3 else 2
            if (i + cmdLen > bytes.size) { partialCmd = bytes.copyOfRange(i, bytes.size); break }

            i++ // skip IAC
            if (i >= bytes.size) break

            // bytes[i++] moves i past the command byte before the when runs. Each branch below
            // therefore sees i pointing at the option byte.
            when (bytes[i++]) {
                DO -> {
                    // This break leaves the main while loop, not the when. A DO that ends the
                    // buffer was already held back above, so it is not reached.
                    if (i >= bytes.size) break
                    when (val opt = bytes[i++]) {
                        // Each DO gets a reply every time it arrives, even when the option is
                        // already on. A server that echoes the reply would trigger another one.
                        OPT_TTYPE -> responses.add(byteArrayOf(IAC, WILL, OPT_TTYPE))
                        OPT_NAWS -> {
                            responses.add(byteArrayOf(IAC, WILL, OPT_NAWS))
                            // NAWS is sent right after WILL, using the fixed cols and rows from
                            // construction. The window size is never sent again later.
                            responses.add(buildNaws())
                        }
                        OPT_CHARSET  -> responses.add(byteArrayOf(IAC, WILL, OPT_CHARSET))
                        OPT_SGA -> responses.add(byteArrayOf(IAC, WILL, OPT_SGA))
                        OPT_ECHO -> responses.add(byteArrayOf(IAC, WILL, OPT_ECHO))
                        OPT_MSDP -> responses.add(byteArrayOf(IAC, WILL, OPT_MSDP))
                        else     -> responses.add(byteArrayOf(IAC, WONT, opt))
                    }
                }
                WILL -> {
                    if (i >= bytes.size) break
                    val opt = bytes[i++]
                    when (opt) {
                        OPT_MSDP -> responses.add(byteArrayOf(IAC, DO, OPT_MSDP))
                        OPT_SGA -> responses.add(byteArrayOf(IAC, DO, OPT_SGA))
                        OPT_ECHO -> responses.add(byteArrayOf(IAC, DO, OPT_ECHO))
                        // Request server CHARSET
                        OPT_CHARSET -> responses.add(byteArrayOf(IAC, DO, OPT_CHARSET))
                        else        -> responses.add(byteArrayOf(IAC, DONT, opt))
                    }
                }
                DONT, WONT -> {
                    // An option byte still in the next buffer was held back above with its command.
                    if (i < bytes.size) i++  // consume the option byte, ignore
                }
                SB -> {
                    if (i >= bytes.size) break
                    val opt = bytes[i++]
                    // Collect payload until IAC SE.
                    val payload = mutableListOf<Byte>()
                    var foundSe = false
                    while (i < bytes.size) {
                        // The payload keeps IAC IAC pairs as they arrived, so a literal 0xFF shows
                        // up as two bytes when dispatched.
                        if (bytes[i] == IAC && i + 1 < bytes.size && bytes[i + 1] == SE) {
                            i += 2
                            foundSe = true
                            break
                        } else {
                            payload.add(bytes[i])
                            i++
                        }
                    }
                    if (foundSe) {
                        // SB is complete within this buffer → dispatch now
                        dispatchSb(opt, payload.toByteArray(), msdp, responses)
                    } else {
                        // SB is split across buffers → save state for next call.
                        // dispatchSb() will be called when IAC SE is found in a later call.
                        inSb = true
                        sbOpt = opt
                        // addAll appends to sbPayload, which is empty here. It was cleared on
                        // dispatch and on reset.
                        sbPayload.addAll(payload)
                    }
                }
                IAC -> {
                    // IAC IAC → literal 0xFF byte in text stream
                    if (textLen < textBuffer.size) textBuffer[textLen++] = 0xFF.toByte()
                }
                else -> { /* unknown command – skip */ }
            }
        }

        // Prepend any bytes left over from the previous chunk (incomplete UTF-8
        // sequence split across reads), then split again so we don't decode
        // an incomplete sequence. The leftover is held over to next call.
        val newBytes: ByteArray = if (textLen > 0) textBuffer.copyOf(textLen) else ByteArray(0)
        // Text from an earlier call that was held back as a partial UTF-8 sequence is decoded only
        // once this call produces text or the holdover completes.
        val combined = partialUtf8 + newBytes
        val (complete, partial) = splitCompleteUtf8(combined)
        partialUtf8 = partial
        // Bytes that are not valid UTF-8 are decoded by String as replacement characters. They are
        // not held back.
        val text = String(complete, Charsets.UTF_8)

        return TelnetResult(text, msdp, responses)
    }

    /**
     * Split bytes into (complete UTF-8 text, holdover bytes).
     *
     * Walks backward from the end. If bytes run out before finishing a sequence,
     * the incomplete trailing sequence is returned as the holdover to be prepended
     * to the next chunk. Every complete byte is safe to decode with String().
     */
    private fun splitCompleteUtf8(bytes: ByteArray): Pair<ByteArray, ByteArray> {
        // The early return keeps an empty input from indexing bytes[-1].
        if (bytes.isEmpty()) return bytes to ByteArray(0)

        // Walk backward from the end to find the start of the last character.
        // We check at most 4 bytes from the end (UTF-8 max character length).
        var i = bytes.size - 1
        // Only the last four bytes are checked. If all four are continuation bytes, the loop ends
        // and everything is decoded as it is.
        while (i >= 0 && i >= bytes.size - 4) {
            val byte = bytes[i].toInt() and 0xFF
            val seqLen = when {
                (byte and 0x80) == 0      -> 1
                (byte and 0xE0) == 0xC0   -> 2
                (byte and 0xF0) == 0xE0   -> 3
                (byte and 0xF8) == 0xF0   -> 4
                (byte and 0xC0) == 0x80   -> {
                    // Continuation byte — keep walking back
                    i--
                    continue
                }
                else -> 1
            }
            // Example: with five bytes and an E2 lead byte at index 3, two bytes are available and
            // three are needed. Bytes 3 and 4 are held back.
            val bytesAvailable = bytes.size - i
            return if (bytesAvailable >= seqLen) {
                // Complete sequence — decode everything
                bytes to ByteArray(0)
            } else {
                // Incomplete — hold back from i onward
                bytes.copyOf(i) to bytes.copyOfRange(i, bytes.size)
            }
        }
        return bytes to ByteArray(0)
    }

    // ── Subnegotiation handlers (private) ────────────────────────────────────────

    private fun handleTtypeSb(payload: List<Byte>, responses: MutableList<ByteArray>) {
        // TTYPE SEND = 0x01
        if (payload.firstOrNull() == 0x01.toByte()) {
            // Example: the first SEND gets "BraviTix-Android", the second "XTERM-256COLOR", and the
            // third and every later one "MTTS 141". ttypeCount keeps growing, but the index stays
            // capped at 2.
            val name = TTYPE_RESPONSES[ttypeCount.coerceAtMost(TTYPE_RESPONSES.size - 1)]
            ttypeCount++
            responses.add(buildTtype(name))
        }
    }

    private fun handleCharsetSb(payload: List<Byte>, responses: MutableList<ByteArray>) {
        // CHARSET REQUEST(0x01): server offers charsets to negotiate
        if (payload.firstOrNull() == 0x01.toByte()) {
            // Each byte maps to one char, as in Latin-1. The separator byte that follows REQUEST
            // stays in the string, which is fine for the contains check.
            val charsets = payload.drop(1)
                .map { it.toInt() and 0xFF }
                .map { it.toChar() }
                .joinToString("")
            // Only UTF-8 is ever accepted. If the offer lacks it, no reply is sent, not even a
            // REJECTED.
            if (charsets.uppercase().contains("UTF-8")) {
                responses.add(buildCharsetAccepted("UTF-8"))
            }
        }
    }

    private fun dispatchSb(opt: Byte, payload: ByteArray,
                           msdp: MutableMap<String, String>,
                           responses: MutableList<ByteArray>) {
        when (opt) {
            OPT_MSDP    -> parseMsdp(payload, msdp)
            OPT_TTYPE   -> handleTtypeSb(payload.toList(), responses)
            OPT_CHARSET  -> handleCharsetSb(payload.toList(), responses)
            else        -> { /* unknown subnegotiation → ignore */ }
        }
    }

    // ── MSDP parser ───────────────────────────────────────────────────────────

    private fun parseMsdp(payload: ByteArray, msdp: MutableMap<String, String>) {
        var i = 0
        while (i < payload.size) {
            // Bytes before the first MSDP_VAR, and any stray bytes between pairs, are skipped.
            if (payload[i] != MSDP_VAR) { i++; continue }
            i++ // skip MSDP_VAR

            val key = StringBuilder()
            while (i < payload.size && payload[i] != MSDP_VAL) {
                key.append((payload[i++].toInt() and 0xFF).toChar())
            }
            // A VAR whose key runs to the end of the payload without a VAL stores nothing.
            if (i >= payload.size) break
            i++ // skip MSDP_VAL

            val (value, newPos) = parseValue(payload, i)
            i = newPos
            // A repeated key within one buffer keeps only the last value. parseValue never returns
            // null, so every VAL stores an entry, even an empty one.
            if (value != null) msdp[key.toString()] = value
        }
    }

    /**
     * Parse a single MSDP type from the payload starting at position [startPos].
     * Supports: MSDP_ARRAY (0x05...0x06), MSDP_TABLE (0x03...0x04),
     * and scalar values (terminated by next MSDP_VAR or end of payload).
     *
     * Returns (parsedValue, newPosition).
     */
    private fun parseValue(payload: ByteArray, startPos: Int): Pair<String?, Int> {
        var i = startPos
        return when {
            i < payload.size && payload[i] == MSDP_ARRAY_OPEN -> {
                i++ // skip MSDP_ARRAY
                // Each MSDP_VAL starts a string element; empty elements are dropped
                // and the rest are joined with commas.
                val elements = mutableListOf<String>()
                // A missing ARRAY_CLOSE makes the array run to the end of the payload.
                while (i < payload.size && payload[i] != MSDP_ARRAY_CLOSE) {
                    if (payload[i] == MSDP_VAL) {
                        i++ // skip MSDP_VAL
                        val elem = StringBuilder()
                        while (i < payload.size
                            && payload[i] != MSDP_VAL
                            && payload[i] != MSDP_ARRAY_CLOSE) {
                            elem.append((payload[i++].toInt() and 0xFF).toChar())
                        }
                        // Example: VAL "a" VAL "" VAL "b" gives "a,b".
                        if (elem.isNotEmpty()) elements.add(elem.toString())
                    } else {
                        i++ // skip unexpected bytes
                    }
                }
                // The close byte is consumed only when it is present.
                if (i < payload.size && payload[i] == MSDP_ARRAY_CLOSE) i++
                Pair(elements.joinToString(","), i)
            }

            i < payload.size && payload[i] == MSDP_TABLE_OPEN -> {
                i++ // skip MSDP_TABLE_OPEN
                // Track nesting depth so MSDP tables nested inside this table
                // are captured in full as raw content.  If the server nests a
                // table inside another table, the inner MSDP_TABLE_OPEN byte
                // increments depth so the outer MSDP_TABLE_CLOSE only closes
                // when depth returns to zero.
                val tableContent = StringBuilder()
                var depth = 1
                while (i < payload.size && depth > 0) {
                    when {
                        payload[i] == MSDP_TABLE_OPEN -> {
                            depth++
                            tableContent.append((payload[i++].toInt() and 0xFF).toChar())
                        }
                        payload[i] == MSDP_TABLE_CLOSE -> {
                            depth--
                            if (depth > 0) {
                                tableContent.append((payload[i++].toInt() and 0xFF).toChar())
                            } else {
                                i++ // consume the final MSDP_TABLE_CLOSE and exit
                            }
                        }
                        else -> {
                            tableContent.append((payload[i++].toInt() and 0xFF).toChar())
                        }
                    }
                }
                // If the payload ends before depth returns to 0, the partial content is returned.
                Pair(tableContent.toString(), i)
            }

            else -> {
                // Plain scalar: read until the next MSDP_VAR or end of payload.
                val value = StringBuilder()
                // A scalar stops only at MSDP_VAR. Any VAL or table byte that follows is copied
                // into the value.
                while (i < payload.size && payload[i] != MSDP_VAR) {
                    value.append((payload[i++].toInt() and 0xFF).toChar())
                }
                Pair(value.toString(), i)
            }
        }
    }

    // ── Telnet write helpers ──────────────────────────────────────────────────

    private fun buildNaws(): ByteArray = byteArrayOf(
        IAC, SB, OPT_NAWS,
        (cols shr 8).toByte(), cols.toByte(),
        (rows shr 8).toByte(), rows.toByte(),
        IAC, SE
    )

    private fun buildTtype(name: String): ByteArray {
        val nb = name.toByteArray(Charsets.US_ASCII)
        var p = 0
        // The six extra bytes are IAC SB TTYPE IS (0x00), then IAC SE.
        val pkt = ByteArray(6 + nb.size)
        pkt[p++] = IAC; pkt[p++] = SB; pkt[p++] = OPT_TTYPE; pkt[p++] = 0x00
        // Names are ASCII and contain no 0xFF, so no IAC escaping is needed.
        nb.forEach { pkt[p++] = it }
        pkt[p++] = IAC; pkt[p++] = SE
        return pkt
    }

    private fun buildCharsetAccepted(charset: String): ByteArray {
        val cb = charset.toByteArray(Charsets.US_ASCII)
        var p = 0
        // IAC SB CHARSET ACCEPTED(0x02) <charset> IAC SE
        val pkt = ByteArray(6 + cb.size)
        pkt[p++] = IAC; pkt[p++] = SB; pkt[p++] = OPT_CHARSET; pkt[p++] = 0x02
        cb.forEach { pkt[p++] = it }
        pkt[p++] = IAC; pkt[p++] = SE
        return pkt
    }
}
