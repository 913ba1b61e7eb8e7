// Stand-in for the game's server (a telnet MUD with MSDP), which is not part of this project. It
// lets the client's session code run for real on this machine: it asks for a name and a password,
// negotiates MSDP, TTYPE, NAWS and CHARSET, answers MSDP REPORT requests with values that change as
// the character acts, and answers a few commands (look, say, ooc, tell, kill, learn, powerup,
// powerdown, terminal, quit) in UTF-8 text with ANSI colours, CRLF line ends and a [Pl: …] prompt.
package com.bravitix.stubs

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * Runs the stand-in on 127.0.0.1; the port is the first argument, 8500 by default, and the race
 * that MSDP reports the second, Saiyan by default.
 */
fun main(args: Array<String>) {
    val server = GameServer(args.getOrNull(0)?.toInt() ?: 8500, args.getOrNull(1) ?: "Saiyan")
    println("Stand-in game server listening on 127.0.0.1:${server.port}")
    server.run()
}

/**
 * The stand-in game server, bound to 127.0.0.1 on [port] (0 picks a free one); MSDP reports every
 * character's race as [race].
 */
class GameServer(port: Int = 0, private val race: String = "Saiyan") : AutoCloseable {
    private val listener = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
    private val open = Collections.synchronizedSet(mutableSetOf<Socket>())
    /** Characters by lower-case name; they keep their state across logins. */
    private val characters = ConcurrentHashMap<String, Player>()

    val port: Int get() = listener.localPort

    /** Number of client connections currently open. */
    val connections: Int get() = open.size

    /** Accepts connections on a daemon thread and returns this server. */
    fun start(): GameServer = apply { thread(isDaemon = true, name = "game-server") { run() } }

    /** Accepts connections until [close]; each is served on its own daemon thread. */
    fun run() {
        while (true) {
            val sock = try { listener.accept() } catch (_: IOException) { return }
            open.add(sock)
            thread(isDaemon = true, name = "game-client") {
                try { Connection(sock).serve() } catch (_: IOException) {
                } finally { open.remove(sock); sock.close() }
            }
        }
    }

    /** Stops accepting and drops every open connection. */
    override fun close() {
        listener.close()
        synchronized(open) { open.toList() }.forEach { it.close() }
    }

    private class Player(val name: String) {
        var pl = 1_234_567L
        val plMax = pl
        var ki = 500
        val kiMax = 500
        var fatigue = 0
        val fatigueMax = 100
        var hunger = 22
        var thirst = 22
        val affects = mutableListOf("vision", "sanctuary")
        val buffMastery = listOf("vision", "pride")
        val learned = mutableListOf("punch", "kick")
        var opponent = ""
        var opponentHealth = 0
        var opponentHealthMax = 0
        val combo = mutableListOf<String>()
        /** 0 untransformed, then each powerup one form higher. */
        var form = 0
    }

    private class Mob(val name: String, val health: Int, val hit: Int)

    private inner class Connection(private val sock: Socket) {
        private val input = BufferedInputStream(sock.getInputStream())
        /** One answer, written to the socket at once by [flush]. */
        private val out = ByteArrayOutputStream()
        private val reported = mutableSetOf<String>()
        private val sent = mutableMapOf<String, Any>()
        private var name: String? = null
        private var player: Player? = null
        private var msdp = false
        private var quitting = false
        private var ttype = "unknown"
        private var cols = 80
        private var rows = 24
        private var charset = "ASCII"

        fun serve() {
            bytes(IAC, WILL, MSDP, IAC, DO, TTYPE, IAC, DO, NAWS, IAC, DO, CHARSET)
            text("$YELLOW=== Stand-in game server ===$RESET\r\nBy what name do you wish to be known? ")
            flush()
            val line = ByteArrayOutputStream()
            while (!quitting) {
                when (val b = input.read()) {
                    -1 -> return
                    IAC -> telnet()
                    '\n'.code -> {
                        text("\r\n")
                        command(line.toString(Charsets.UTF_8).trimEnd('\r').trim())
                        line.reset()
                    }
                    else -> line.write(b)
                }
                flush()
            }
        }

        private fun telnet() {
            // An IAC IAC pair, which Telnet reads as a single data byte 255, falls through this
            // when and is dropped.
            when (val cmd = input.read()) {
                WILL, WONT, DO, DONT -> {
                    val opt = input.read()
                    when {
                        opt == MSDP && (cmd == DO || cmd == DONT) -> msdp = cmd == DO
                        cmd == WILL && opt == TTYPE -> bytes(IAC, SB, TTYPE, 1, IAC, SE)
                        cmd == WILL && opt == CHARSET -> {
                            bytes(IAC, SB, CHARSET, 1); text(";UTF-8"); bytes(IAC, SE)
                        }
                    }
                }
                SB -> {
                    val opt = input.read()
                    val data = ByteArrayOutputStream()
                    while (true) {
                        val c = input.read()
                        if (c < 0) return
                        if (c != IAC) { data.write(c); continue }
                        val n = input.read()
                        if (n == SE) break
                        data.write(n)
                    }
                    subnegotiation(opt, data.toByteArray())
                }
            }
        }

        private fun subnegotiation(opt: Int, d: ByteArray) {
            val s = String(d, Charsets.ISO_8859_1)
            when {
                opt == NAWS && d.size == 4 -> {
                    cols = (d[0].toInt() and 0xFF) * 256 + (d[1].toInt() and 0xFF)
                    rows = (d[2].toInt() and 0xFF) * 256 + (d[3].toInt() and 0xFF)
                }
                opt == TTYPE && s.startsWith("\u0000") -> ttype = s.drop(1)
                opt == CHARSET && s.startsWith("\u0002") -> charset = s.drop(1)
                // The client sends one VAR "REPORT" VAL <name> pair per subnegotiation.
                opt == MSDP && s.startsWith("\u0001REPORT\u0002") -> report(s.substringAfter("\u0002"))
            }
        }

        /**
         * A REPORT naming several variables at once, which MSDP allows with extra VALs or an
         * array, arrives here as one joined string that matches no name, so it is ignored.
         */
        private fun report(variable: String) {
            if (variable == "REPORTABLE_VARIABLES") {
                if (msdp) msdpSend(mapOf(variable to VARIABLES))
            } else if (variable in VARIABLES) {
                reported.add(variable)
                sent.remove(variable)
                push()
            }
        }

        /** Sends the reported variables whose values changed since they were last sent. */
        private fun push() {
            val p = player ?: return
            if (!msdp) return
            val changed = variables(p).filter { it.key in reported && sent[it.key] != it.value }
            if (changed.isEmpty()) return
            sent.putAll(changed)
            msdpSend(changed)
        }

        private fun variables(p: Player): Map<String, Any> = mapOf(
            "CHARACTER_NAME" to p.name, "RACE" to race,
            "POWERLEVEL" to "${p.pl}", "POWERLEVEL_MAX" to "${p.plMax}",
            "KI" to "${p.ki}", "KI_MAX" to "${p.kiMax}",
            "FATIGUE" to "${p.fatigue}", "FATIGUE_MAX" to "${p.fatigueMax}",
            "HUNGER" to "${p.hunger}", "THIRST" to "${p.thirst}",
            "AFFECTS" to p.affects.toList(), "BUFF_MASTERY" to p.buffMastery,
            "LEARNED_SKILLS" to p.learned.toList(),
            "OPPONENT_NAME" to p.opponent, "OPPONENT_HEALTH" to "${p.opponentHealth}",
            "OPPONENT_HEALTH_MAX" to "${p.opponentHealthMax}",
            "COMBO_HISTORY" to p.combo.takeLast(5),
            "ROOM_NAME" to ROOM, "AREA_NAME" to AREA
        )

        private fun msdpSend(values: Map<String, Any>) {
            bytes(IAC, SB, MSDP)
            for ((k, v) in values) {
                bytes(MSDP_VAR); text(k); bytes(MSDP_VAL)
                if (v is List<*>) {
                    bytes(MSDP_ARRAY_OPEN)
                    v.forEach { bytes(MSDP_VAL); text("$it") }
                    bytes(MSDP_ARRAY_CLOSE)
                } else text("$v")
            }
            bytes(IAC, SE)
        }

        private fun command(line: String) {
            val p = player ?: return login(line)
            val verb = line.substringBefore(' ').lowercase(Locale.ROOT)
            val rest = line.substringAfter(' ', "").trim()
            when (verb) {
                "" -> {}
                "look", "l" -> look()
                "say" -> line("$CYAN${p.name} says, '$rest'$RESET")
                "ooc" -> line("$YELLOW[OOC: ${p.name}]$RESET $rest")
                "tell" -> {
                    val who = rest.substringBefore(' ').capitalized()
                    val msg = rest.substringAfter(' ', "")
                    line("${RED}You tell $who, '$msg'$RESET")
                    line("${RED}$who tells you, 'Got it: $msg'$RESET")
                }
                "kill" -> fight(p, rest)
                "learn" -> when {
                    rest.isEmpty() -> line("Learn what?")
                    rest in p.learned -> line("You already know $rest.")
                    else -> { p.learned.add(rest); push(); line("You learn $rest.") }
                }
                "powerup" -> line(
                    if (p.form++ == 0) "You are flaming with a golden aura!"
                    else "Your hair stands in hard spikes of golden hair!"
                )
                "powerdown" -> { p.form = 0; line("You power down and revert from your form.") }
                "terminal" -> line("Terminal: $ttype, ${cols}x$rows, $charset.")
                "quit" -> { line("Goodbye, ${p.name}."); quitting = true; return }
                else -> line("Huh?!?")
            }
            prompt(p)
        }

        private fun login(text: String) {
            val n = name
            when {
                text.isEmpty() -> text(if (n == null) "By what name do you wish to be known? " else "Password: ")
                n == null -> { name = text.capitalized(); text("Password: ") }
                else -> {
                    val p = characters.getOrPut(n.lowercase(Locale.ROOT)) { Player(n) }
                    player = p
                    push()
                    line("Welcome, $n!")
                    look()
                    prompt(p)
                }
            }
        }

        private fun look() {
            line("$BOLD_CYAN$ROOM$RESET\u001b(B")
            line("Polished white floors stretch towards a reception desk, where a robot clerk hums " +
                "to itself while scientists hurry past with armfuls of capsules, blueprints and " +
                "half-eaten sandwiches, arguing about gravity chambers and the price of dragon radar parts.")
            line("A sign reads: «Bienvenue à Capsule Corp».")
            line("${GREEN}Exits: north south$RESET")
            MOBS.values.forEach { line("${it.name.capitalized()} is standing here.") }
        }

        private fun fight(p: Player, target: String) {
            val mob = MOBS.entries.firstOrNull {
                target.isNotEmpty() && it.key.startsWith(target.lowercase(Locale.ROOT))
            }?.value ?: return line("They aren't here.")
            p.opponent = mob.name
            p.opponentHealthMax = mob.health
            p.opponentHealth = mob.health
            var round = 0
            while (p.opponentHealth > 0) {
                val attack = p.learned[round % p.learned.size]
                val dealt = (p.pl / 1000 + 17 * round).toInt()
                p.opponentHealth = (p.opponentHealth - dealt).coerceAtLeast(0)
                p.combo.add(attack)
                line("You $attack ${mob.name}. ${BOLD}[${"%,d".format(Locale.US, dealt)}]$RESET")
                if (p.opponentHealth > 0) {
                    val taken = mob.hit + round
                    p.pl -= taken
                    line("${RED}${mob.name.capitalized()} hits you. **$taken**$RESET")
                }
                p.fatigue = (p.fatigue + 30).coerceAtMost(p.fatigueMax)
                p.hunger = (p.hunger - 1).coerceAtLeast(0)
                p.thirst = (p.thirst - 1).coerceAtLeast(0)
                round++
                push()
            }
            line("${mob.name.capitalized()} is dead!")
            line("${YELLOW}There was ${"%,d".format(Locale.US, mob.health / 2 + 7 * round)} zenni drop!$RESET")
            p.opponent = ""
            p.opponentHealth = 0
            p.opponentHealthMax = 0
            push()
        }

        private fun prompt(p: Player) = text(
            "$BOLD_GREEN[Pl: ${"%,d".format(Locale.US, p.pl)}/${"%,d".format(Locale.US, p.plMax)} " +
                "Ki: ${p.ki}/${p.kiMax} Fa: ${p.fatigue * 100 / p.fatigueMax}%]$RESET "
        )

        private fun line(s: String) = text("$s\r\n")

        private fun text(s: String) = out.write(s.toByteArray(Charsets.UTF_8))

        private fun bytes(vararg b: Int) = b.forEach { out.write(it) }

        private fun flush() {
            if (out.size() == 0) return
            sock.getOutputStream().write(out.toByteArray())
            out.reset()
        }
    }

    private companion object {
        const val IAC = 255; const val DONT = 254; const val DO = 253; const val WONT = 252
        const val WILL = 251; const val SB = 250; const val SE = 240
        const val TTYPE = 24; const val NAWS = 31; const val CHARSET = 42; const val MSDP = 69
        const val MSDP_VAR = 1; const val MSDP_VAL = 2; const val MSDP_ARRAY_OPEN = 5; const val MSDP_ARRAY_CLOSE = 6

        const val RESET = "\u001b[0m"; const val BOLD = "\u001b[1m"; const val RED = "\u001b[31m"
        const val GREEN = "\u001b[32m"; const val YELLOW = "\u001b[33m"; const val CYAN = "\u001b[36m"
        const val BOLD_GREEN = "\u001b[1;32m"; const val BOLD_CYAN = "\u001b[1;36m"

        const val ROOM = "Capsule Corp Lobby"
        const val AREA = "West City"
        val VARIABLES = listOf(
            "CHARACTER_NAME", "RACE", "POWERLEVEL", "POWERLEVEL_MAX", "KI", "KI_MAX",
            "FATIGUE", "FATIGUE_MAX", "HUNGER", "THIRST", "AFFECTS", "BUFF_MASTERY", "LEARNED_SKILLS",
            "OPPONENT_NAME", "OPPONENT_HEALTH", "OPPONENT_HEALTH_MAX", "COMBO_HISTORY",
            "ROOM_NAME", "AREA_NAME"
        )
        val MOBS = linkedMapOf(
            "droid" to Mob("the training droid", 3_000, 46),
            "saibaman" to Mob("a saibaman", 5_000, 95)
        )

        fun String.capitalized() = replaceFirstChar { it.titlecase(Locale.ROOT) }
    }
}
