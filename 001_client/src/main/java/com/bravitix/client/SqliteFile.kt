/*
 * Reads rows out of a SQLite database image held in memory, following the standard SQLite on-disk
 * format. readTable builds a private Db over the bytes, whose constructor checks the header, page
 * size and text encoding first. It walks the schema table on page 1 to find the named table's root
 * page, then walks that table's b-tree. Each leaf cell's payload is joined with any overflow pages
 * and decoded into a Row of Long, Double, String, ByteArray or null values. Format problems raise
 * SqliteFormatException rather than returning partial results.
 */
package com.bravitix.client

/**
 * Minimal read-only SQLite file reader: walks a named table's b-tree and
 * pulls out rows. No SQL, no pager cache, no locks. Pure bytes + b-tree walk.
 *
 * Covers 'table' b-tree leaves (type 0x0D), interior hops (0x05), varint +
 * record decoding for INTEGER/FLOAT/TEXT/BLOB/NULL columns, overflow page
 * chains. Throws [SqliteFormatException] on anything outside that envelope
 * (encrypted file, missing table, malformed page chain).
 */
object SqliteFile {

    class SqliteFormatException(msg: String) : Exception(msg)

    /** One row = list of column values: Long / Double / String / ByteArray / null. */
    class Row(val rowid: Long, private val values: List<Any?>) {
        val size: Int get() = values.size
        /**
         * An index past the end gives null rather than throwing, so a row with fewer stored
         * columns reads as nulls in the missing ones.
         */
        fun get(i: Int): Any? = if (i >= 0 && i < values.size) values[i] else null
        fun str(i: Int): String? = get(i) as? String
        /**
         * Doubles are truncated toward zero; text, blobs and nulls give null.
         */
        fun int(i: Int): Long? = when (val v = get(i)) {
            is Long -> v
            is Double -> v.toLong()
            else -> null
        }
    }

    /** Read every row of the table named [tableName]. */
    fun readTable(bytes: ByteArray, tableName: String): List<Row> {
        val db = Db(bytes)
        val master = mutableListOf<Row>()
        // Page 1 holds the schema table, whose rows are (type, name, tbl_name, rootpage, sql), so
        // column 3 below is the root page number.
        db.walkTable(1, master)
        // Only entries of type "table" are matched, so an index with the same name is skipped; the
        // name comparison ignores case.
        val row = master.firstOrNull { it.str(0) == "table" && it.str(1)?.equals(tableName, true) == true }
            ?: throw SqliteFormatException("table '$tableName' not found")
        val root = row.int(3)?.toInt()
            ?: throw SqliteFormatException("table '$tableName' has no root page")
        val out = mutableListOf<Row>()
        db.walkTable(root, out)
        return out
    }

    /** Quick sniff: presence of the 16-byte "SQLite format 3\u0000" header. */
    fun looksLikeSqlite(bytes: ByteArray): Boolean {
        val hdr = "SQLite format 3"
        if (bytes.size < hdr.length + 1) return false
        // Compares the 15 ASCII characters byte by byte, then requires a NUL at index 15, which
        // makes 16 header bytes in all.
        for (i in hdr.indices) if (bytes[i] != hdr[i].code.toByte()) return false
        return bytes[hdr.length] == 0.toByte()
    }

    private class Db(val b: ByteArray) {
        val pageSize: Int
        val usable: Int
        init {
            if (!looksLikeSqlite(b)) throw SqliteFormatException("not a SQLite database")
            val ps = be16(16)
            // The two-byte field cannot hold 65536, so the value 1 stands for it.
            pageSize = if (ps == 1) 65536 else ps
            if (pageSize < 512 || b.size < pageSize) throw SqliteFormatException("bad page size $ps")
            // Reserved bytes at the end of each page are excluded from usable, which drives the
            // overflow thresholds in readPayload.
            val reserved = b[20].toInt() and 0xFF
            usable = pageSize - reserved
            val enc = be32(56)
            // Encoding 0 is accepted along with 1, so text is always decoded as UTF-8.
            if (enc != 1 && enc != 0) throw SqliteFormatException("unsupported text encoding $enc (only UTF-8)")
        }

        fun be16(off: Int): Int = ((b[off].toInt() and 0xFF) shl 8) or (b[off + 1].toInt() and 0xFF)
        fun be32(off: Int): Int =
            ((b[off].toInt() and 0xFF) shl 24) or ((b[off + 1].toInt() and 0xFF) shl 16) or
                ((b[off + 2].toInt() and 0xFF) shl 8) or (b[off + 3].toInt() and 0xFF)

        /** Resolve a 1-based page number to a byte offset. */
        fun pageOff(page: Int): Int {
            // Computed in Long so a large page number cannot overflow Int before the range check.
            val off = (page - 1).toLong() * pageSize
            if (page < 1 || off + pageSize > b.size) throw SqliteFormatException("page $page out of range")
            return off.toInt()
        }

        /** Read a SQLite varint at [off]; returns the value and number of bytes consumed. */
        fun varint(off: Int): Pair<Long, Int> {
            var v = 0L
            for (i in 0 until 8) {
                val x = b[off + i].toInt()
                v = (v shl 7) or (x and 0x7F).toLong()
                if ((x and 0x80) == 0) return v to (i + 1)
            }
            v = (v shl 8) or (b[off + 8].toLong() and 0xFF)
            return v to 9
        }

        /** Walk one table's b-tree starting at [page]; append every leaf row to [out]. */
        fun walkTable(page: Int, out: MutableList<Row>) {
            // visited turns a cyclic or shared page reference into an exception instead of an
            // endless loop or duplicate rows.
            val visited = HashSet<Int>()
            val pending = ArrayDeque<Int>()
            pending.addLast(page)
            while (pending.isNotEmpty()) {
                // pending is used as a stack, and pages are pushed rightmost first, then cells
                // from last to first. The leftmost child therefore pops first and rows come out in
                // ascending rowid order.
                val pg = pending.removeLast()
                if (!visited.add(pg)) throw SqliteFormatException("b-tree page $pg referenced more than once")
                val base = pageOff(pg)
                // Page 1 starts with the 100-byte file header, so its b-tree header follows it.
                val hdr = base + (if (pg == 1) 100 else 0)
                when (val type = b[hdr].toInt() and 0xFF) {
                    0x0D -> { // leaf table page
                        // A leaf header is 8 bytes with the cell count at +3; each cell is a
                        // payload-length varint, a rowid varint, then the payload.
                        val ncells = be16(hdr + 3)
                        val ptrs = hdr + 8
                        for (i in 0 until ncells) {
                            val cell = base + be16(ptrs + i * 2)
                            val (paylen, n1) = varint(cell)
                            // This rough bound stops a corrupt length from allocating more than
                            // the whole file.
                            if (paylen < 0L || paylen > b.size) throw SqliteFormatException("bad payload length $paylen on page $pg")
                            val (rowid, n2) = varint(cell + n1)
                            val payload = readPayload(cell + n1 + n2, paylen.toInt())
                            out.add(decodeRecord(rowid, payload))
                        }
                    }
                    0x05 -> { // interior table page
                        val ncells = be16(hdr + 3)
                        // An interior header is 12 bytes and holds the rightmost child pointer at
                        // +8. Each cell begins with a four-byte left child page number.
                        val ptrs = hdr + 12
                        pending.addLast(be32(hdr + 8)) // rightmost pointer, visited last
                        for (i in ncells - 1 downTo 0) {
                            val cell = base + be16(ptrs + i * 2)
                            val left = be32(cell)
                            pending.addLast(left)
                        }
                    }
                    else -> throw SqliteFormatException("unexpected b-tree page type $type on page $pg")
                }
            }
        }

        /** Reassemble a payload, following the overflow chain when it doesn't fit locally. */
        fun readPayload(off: Int, total: Int): ByteArray {
            val u = usable
            val x = u - 35
            if (total <= x) return b.copyOfRange(off, off + total)
            // Same spill rule as SQLite table leaves. With usable 4096 and total 5000: x = 4061, m
            // = 489, and k = 489 + 4511 % 4092 = 908. Since k fits within x, local is 908, and the
            // remaining 4092 bytes come from one overflow page.
            val m = (u - 12) * 32 / 255 - 23
            val k = m + (total - m) % (u - 4)
            val local = if (k <= x) k else m
            val out = ByteArray(total)
            System.arraycopy(b, off, out, 0, local)
            // The four bytes right after the local part give the first overflow page number.
            var next = be32(off + local)
            var have = local
            while (have < total) {
                if (next == 0) throw SqliteFormatException("overflow chain truncated")
                val p = pageOff(next)
                // Each overflow page starts with the next page number (0 ends the chain) followed
                // by up to u - 4 payload bytes.
                next = be32(p)
                val take = (total - have).coerceAtMost(u - 4)
                System.arraycopy(b, p + 4, out, have, take)
                have += take
            }
            return out
        }

        /** Decode a record payload into a [Row]. */
        fun decodeRecord(rowid: Long, p: ByteArray): Row {
            var pos = 0
            fun pvarint(): Long {
                var v = 0L
                for (i in 0 until 8) {
                    val x = p[pos + i].toInt()
                    v = (v shl 7) or (x and 0x7F).toLong()
                    if ((x and 0x80) == 0) { pos += i + 1; return v }
                }
                v = (v shl 8) or (p[pos + 8].toLong() and 0xFF); pos += 9
                return v
            }
            // The header size counts its own varint, so serial types are read until pos reaches it
            // and the body begins there.
            val headerSize = pvarint().toInt()
            val types = mutableListOf<Long>()
            while (pos < headerSize) types.add(pvarint())
            var body = headerSize
            val values = ArrayList<Any?>(types.size)
            for (t in types) {
                when {
                    t == 0L -> values.add(null)
                    t in 1..6 -> {
                        // Serial types 1 to 6 give big-endian integers of 1, 2, 3, 4, 6 and 8
                        // bytes.
                        val len = intArrayOf(0, 1, 2, 3, 4, 6, 8)[t.toInt()]
                        var x = 0L
                        for (i in 0 until len) x = (x shl 8) or (p[body + i].toLong() and 0xFF)
                        // Sign-extends short integers. A 1-byte 0xFF gives x = 255, bit 7 is set,
                        // and OR with -1 shl 8 yields -1.
                        if (len < 8) { val bits = len * 8; if ((x and (1L shl (bits - 1))) != 0L) x = x or (-1L shl bits) }
                        values.add(x); body += len
                    }
                    t == 7L -> {
                        var x = 0L
                        for (i in 0 until 8) x = (x shl 8) or (p[body + i].toLong() and 0xFF)
                        values.add(java.lang.Double.longBitsToDouble(x)); body += 8
                    }
                    // Types 8 and 9 are the constants 0 and 1 with no body bytes.
                    t == 8L -> values.add(0L)
                    t == 9L -> values.add(1L)
                    // Even types from 12 are blobs of (t - 12) / 2 bytes; odd types from 13 are
                    // text of (t - 13) / 2 bytes. For example, t = 19 is 3 bytes of text.
                    t >= 12 && t % 2 == 0L -> {
                        val lenL = (t - 12) / 2
                        if (lenL > p.size - body) throw SqliteFormatException("blob length $lenL exceeds record")
                        val len = lenL.toInt()
                        values.add(p.copyOfRange(body, body + len)); body += len
                    }
                    t >= 13 -> {
                        val lenL = (t - 13) / 2
                        if (lenL > p.size - body) throw SqliteFormatException("text length $lenL exceeds record")
                        val len = lenL.toInt()
                        values.add(String(p, body, len, Charsets.UTF_8)); body += len
                    }
                    else -> throw SqliteFormatException("reserved serial type $t")
                }
            }
            return Row(rowid, values)
        }
    }
}
