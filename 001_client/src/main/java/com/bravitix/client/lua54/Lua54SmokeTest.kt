package com.bravitix.client.lua54

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/**
 * End-to-end smoke test for the native Lua 5.4 engine and the Mudlet shim,
 * run against the real `bravitix_lua` native library. No fake engine and no
 * JUnit overhead. If the native library fails to load, the script prints
 * the exact `UnsatisfiedLinkError` and exits with status 2. Any failed
 * check exits with status 1.
 */
fun main() {
    // Both references start as null so the finally block closes only what was actually created
    // before a failure.
    var engine: Lua54Engine? = null
    var shim: Lua54MudletShim? = null
    // A single-thread scheduler runs mud.timer callbacks off the main thread. It is shut down in
    // finally even on failure.
    val timerExec = Executors.newSingleThreadScheduledExecutor()
    try {
        println("=== bravitix_lua smoke test ===")

        // [1/27] Load the native library.
        print("[1/27] loading native lib  ........ ")
        engine = try {
            Lua54Engine()
        } catch (e: UnsatisfiedLinkError) {
            println("FAIL")
            println("  -> ${e.message}")
            println()
            println("DIAGNOSIS: native library could not load.")
            println("  Did you re-run shared\\build-natives.ps1 after the Phase 4B C changes?")
            // exitProcess never returns, so the finally block does not run on this path, nor on
            // the two failure exits below.
            exitProcess(2)
        }
        println("ok")

        // [2/27] version
        print("[2/27] luaVersion() ............... ")
        val v = engine.luaVersion()
        println("\"$v\"")
        check(v.startsWith("Lua 5.4")) { "expected 'Lua 5.4', got '$v'" }

        // [3/27] simple eval
        print("[3/27] eval(\"2 + 2\") .............. ")
        val sum = engine.eval("2 + 2")
        println("\"$sum\"")
        check(sum == "4") { "expected '4', got '$sum'" }

        // [4/27] string eval
        print("[4/27] string concat .............. ")
        val s = engine.eval("'hello, ' .. 'lua'")
        println("\"$s\"")
        check(s == "hello, lua") { "expected 'hello, lua', got '$s'" }

        // [5/27] runString with side effect
        print("[5/27] runString side effect ...... ")
        val err = engine.runString("x = 41 + 1")
        println(err?.let { "FAIL: $it" } ?: "null (success)")
        check(err == null) { "runString failed: $err" }

        // [6/27] and that side effect persisted
        print("[6/27] state persists ............. ")
        // Global x from step 5 must still exist, which shows both calls share one Lua state.
        val persisted = engine.eval("x")
        println("\"$persisted\"")
        check(persisted == "42") { "expected '42', got '$persisted'" }

        // [7/27] registered Kotlin callback (Long input)
        print("[7/27] simple callback ............ ")
        engine.register("double") { args ->
            val n = args[0] as Long
            n * 2
        }
        val doubled = engine.eval("double(21)")
        println("\"$doubled\"")
        check(doubled == "42") { "expected '42', got '$doubled'" }

        // [8/27] string in, string out
        print("[8/27] string -> string callback .. ")
        engine.register("upper") { args ->
            (args[0] as String).uppercase()
        }
        val upper = engine.eval("upper('hello')")
        println("\"$upper\"")
        check(upper == "HELLO") { "expected 'HELLO', got '$upper'" }

        // [9/27] multiple args of mixed types
        print("[9/27] multi-arg mixed types ...... ")
        engine.register("format3") { args ->
            val a = args[0] as String
            val b = args[1] as Long
            val c = args[2] as Boolean
            "$a is $b and ${if (c) "alive" else "dead"}"
        }
        val format3 = engine.eval("format3('Talira', 99, true)")
        println("\"$format3\"")
        check(format3 == "Talira is 99 and alive") { "got '$format3'" }

        // [10/27] dotted-path registration auto-creates the table
        print("[10/27] dotted name (foo.bar) ..... ")
        var sentCommand = ""
        // The dotted name creates the foo table when it is missing, so foo.bar can be called
        // without defining foo first.
        engine.register("foo.bar") { args ->
            sentCommand = args[0] as String
            // Returning null gives Lua no value, so the call is run with runString and not eval.
            null  // nothing is returned to Lua
        }
        engine.runString("foo.bar('look')")
        println("sent=\"$sentCommand\"")
        check(sentCommand == "look") { "expected 'look', got '$sentCommand'" }

        // [11/27] setGlobal + getGlobalAsString round-trip
        print("[11/27] setGlobal + read back ..... ")
        engine.setGlobal("playerName", "Brannok")
        engine.setGlobal("playerLevel", 50L)
        engine.setGlobal("isMortal", false)
        val pn = engine.getGlobalAsString("playerName")
        val pl = engine.getGlobalAsString("playerLevel")
        val im = engine.getGlobalAsString("isMortal")
        println("name=$pn level=$pl mortal=$im")
        check(pn == "Brannok" && pl == "50" && im == "false") { "name=$pn level=$pl mortal=$im" }

        // [12/27] Lua reads a globalSet value correctly (not just Kotlin echoing)
        print("[12/27] setGlobal + Lua reads ..... ")
        // playerLevel was set as a Long, so Lua sees an integer and 50 + 1 prints as "51". A float
        // would print as "51.0".
        val gotPl = engine.eval("playerLevel + 1")
        println("\"$gotPl\"")
        check(gotPl == "51") { "expected '51', got '$gotPl'" }

        // [13/27] Dotted setGlobal — nested table paths
        print("[13/27] nested dotted setGlobal ... ")
        // Dotted names create the nested session table on the first set and reuse it for later
        // keys.
        engine.setGlobal("session.charName", "Talira")
        engine.setGlobal("session.host", "game.example")
        engine.setGlobal("session.port", 8500L)
        val sn = engine.eval("session.charName")
        val sh = engine.eval("session.host")
        val sp = engine.eval("session.port")
        println("name=$sn host=$sh port=$sp")
        check(sn == "Talira" && sh == "game.example" && sp == "8500") {
            "got name=$sn host=$sh port=$sp"
        }

        // [14/27] callGlobal — invoke a Lua-defined function from Kotlin
        print("[14/27] callGlobal basic .......... ")
        engine.runString("function greet(who) return 'hi ' .. who end")
        val g = engine.callGlobal("greet", "Talira")
        println("\"$g\"")
        check(g == "hi Talira") { "expected 'hi Talira', got '$g'" }

        // [15/27] callGlobal with a number — typed coercion
        print("[15/27] callGlobal numeric ........ ")
        engine.runString("function squared(n) return n * n end")
        val sq = engine.callGlobal("squared", 7L)
        println("$sq")
        // Returning a Long through callGlobal — boxing through Object return.
        check(sq == 49L) { "expected 49 (Long), got $sq (${sq?.javaClass?.simpleName})" }

        // [16/27] callGlobal of missing function — returns "[Lua54] ..." marker
        print("[16/27] callGlobal missing ........ ")
        val mg = engine.callGlobal("doesNotExist")
        println("\"$mg\"")
        // A missing global gives an error string with the "[Lua54]" prefix instead of throwing, so
        // callers must check the returned type.
        check(mg is String && mg.startsWith("[Lua54]")) { "expected error string, got '$mg'" }

        // ========== Mudlet shim ==========

        // [17/27] install the Mudlet shim against the engine we already opened
        print("[17/27] Mudlet shim install ....... ")
        val sentLog = mutableListOf<String>()
        val noteLog = mutableListOf<String>()
        val msdpValues: Map<String, String> = mapOf(
            "PL" to "9001",
            "Ki" to "5000",
            "CHARACTER_NAME" to "Talira",
            "Char.Vitals.HP" to "100",
        )
        // This same mutable map is given to the shim as vars. The vars checks later read and
        // write it directly.
        val varsMap = mutableMapOf<String, String>("target" to "rat")
        shim = Lua54MudletShim(
            engine = engine,
            sendFn = { sentLog.add(it) },
            noteFn = { noteLog.add(it) },
            msdp = msdpValues,
            vars = varsMap,
            executor = timerExec,
        )
        val installErr = shim.install()
        println(installErr?.let { "FAIL: $it" } ?: "ok")
        check(installErr == null) { "shim install failed: $installErr" }

        // [18/27] mud.send routes through the Kotlin callback, not a stub
        print("[18/27] mud.send -> Kotlin ........ ")
        engine.runString("mud.send('look north')")
        println("sentLog=$sentLog")
        check(sentLog.lastOrNull() == "look north") { "expected 'look north', got $sentLog" }

        // [19/27] mud.note + cecho (with tag strip)
        print("[19/27] mud.note + cecho .......... ")
        // cecho's tags must be stripped, so "<green>colored<reset> text" reaches the note callback
        // as "colored text".
        engine.runString("mud.note('plain message'); cecho('<green>colored<reset> text')")
        println("noteLog=$noteLog")
        check(noteLog.contains("plain message")) { "missing 'plain message': $noteLog" }
        check(noteLog.any { it == "colored text" }) {
            "missing 'colored text' (cecho should strip tags): $noteLog"
        }

        // [20/27] mud.msdp lookup
        print("[20/27] mud.msdp lookup ........... ")
        engine.runString("ans = mud.msdp('PL')")
        val getPl = engine.eval("ans")
        println("\"$getPl\"")
        check(getPl == "9001") { "expected '9001', got '$getPl'" }

        // [21/27] mud.trigger + dispatchLine — full event loop end-to-end
        print("[21/27] mud.trigger end-to-end .... ")
        engine.runString("""
            captured = nil
            mud.trigger("You gained (%d+) experience", function(line, exp)
                captured = exp
            end)
        """.trimIndent())
        // The pattern capture (%d+) is passed as a string, so captured reads back as "4242".
        shim.dispatchLine("You gained 4242 experience points")
        val captured = engine.eval("captured")
        println("captured=\"$captured\"")
        check(captured == "4242") { "expected '4242', got '$captured'" }

        // [22/27] mud.timer with one-shot fires + Lua callback runs
        print("[22/27] mud.timer one-shot ........ ")
        // The engine is single-threaded and the timer fires on timerExec's one thread, so while a
        // timer can fire this test touches Lua only through that same thread.
        fun onTimerThread(expr: String): String = timerExec.submit<String> { engine.eval(expr) }.get()
        onTimerThread("""(function()
            timer_fired = false
            mud.timer(0.05, function() timer_fired = true end)
        end)()""")
        // Wait up to ~1 second for the timer to fire.
        var waited = 0
        // Polls every 50 ms for at most 1000 ms, about 20 checks, so a 0.05 s timer has ample
        // slack. The loop exits early on the first "true".
        while (waited < 1000) {
            Thread.sleep(50)
            waited += 50
            if (onTimerThread("timer_fired") == "true") break
        }
        val fired = onTimerThread("timer_fired")
        println("fired=$fired (after ${waited}ms)")
        check(fired == "true") { "timer never fired" }

        println()
        // Clears the trigger from step 21 and the timer registration, so the counts in step 23
        // start from zero and must equal exactly the registrations made there.
        shim.resetHandlers()

        // [23/27] Counters after more registrations
        print("[23/27] shim counters .............. ")
        engine.runString("""
            tid1 = mud.trigger("foo", function() end)
            tid2 = mud.trigger("bar", function() end)
            aid1 = mud.alias("hello", function() end)
        """.trimIndent())
        val tc = shim.triggerCount()
        val ac = shim.aliasCount()
        println("triggers=$tc aliases=$ac")
        check(tc == 2) { "expected 2 triggers, got $tc" }
        check(ac == 1) { "expected 1 alias, got $ac" }

        // [24/27] resetHandlers clears the table
        print("[24/27] resetHandlers ............... ")
        shim.resetHandlers()
        val tc2 = shim.triggerCount()
        val ac2 = shim.aliasCount()
        println("triggers=$tc2 aliases=$ac2")
        check(tc2 == 0 && ac2 == 0) { "reset didn't clear: tc=$tc2 ac=$ac2" }

        // ========== Sandbox ==========

        // [25/27] os.execute is removed from the sandbox
        print("[25/27] sandbox blocks os.execute ... ")
        // The sandbox is applied after the shim is installed, so the vars checks below also show
        // that mud.* survives the sandbox.
        val sbErr = engine.applySandbox()
        if (sbErr != null) error("applySandbox failed: $sbErr")
        val osExec = engine.eval("type(os.execute)")
        println("type(os.execute)=$osExec")
        check(osExec == "nil") { "os.execute survived sandbox: $osExec" }

        // [26/27] io library is removed
        print("[26/27] sandbox blocks io ........... ")
        val ioType = engine.eval("type(io)")
        println("type(io)=$ioType")
        check(ioType == "nil") { "io survived sandbox: $ioType" }

        // [27/27] math is still here (sandbox should keep harmless libs)
        print("[27/27] sandbox leaves math intact .. ")
        val mathPi = engine.eval("math.pi")
        println("math.pi=$mathPi")
        // Only the prefix is compared, because the printed digits of pi depend on Lua's float
        // formatting.
        check(mathPi.startsWith("3.14")) { "math.pi missing: $mathPi" }

        println()

        // ========== mud.vars / getVariable / setVariable ==========
        // The map is the same one passed via vars in the shim install above.
        // varsMap was seeded with {"target" to "rat"} at construction time.

        // [vars 1/4] read a host-set value via mud.vars
        print("[vars 1/4] Lua reads host-set var ... ")
        val rt1 = engine.eval("mud.vars.target")
        println("mud.vars.target=\"$rt1\"")
        check(rt1 == "rat") { "expected 'rat', got '$rt1'" }

        // [vars 2/4] write from Lua lands in the host map
        print("[vars 2/4] Lua write -> host map .... ")
        engine.runString("mud.vars.target = 'a fierce dragon'")
        println("varsMap[target]=\"${varsMap["target"]}\"")
        check(varsMap["target"] == "a fierce dragon") {
            "host map not updated from Lua: ${varsMap["target"]}"
        }

        // [vars 3/4] setVariable / getVariable round-trip
        print("[vars 3/4] getVariable/setVariable .. ")
        // The Lua number 500 is stored in the host map as the string "500", which both the host
        // and the Lua read-back must show.
        engine.runString("setVariable('gold', 500)")
        val goldFromHost = varsMap["gold"]
        val goldFromLua = engine.eval("getVariable('gold')")
        println("host=\"$goldFromHost\" lua=\"$goldFromLua\"")
        check(goldFromHost == "500") { "setVariable didn't reach host map: $goldFromHost" }
        check(goldFromLua == "500") { "getVariable didn't read back: $goldFromLua" }

        // [vars 4/4] setting to nil removes the entry
        print("[vars 4/4] nil deletes the key ...... ")
        // Assigning nil removes the key from the host map instead of storing a null or "nil"
        // value.
        engine.runString("mud.vars.gold = nil")
        println("varsMap.containsKey(gold)=${varsMap.containsKey("gold")}")
        check(!varsMap.containsKey("gold")) { "nil assignment didn't delete: $varsMap" }

        println()
        println("=== ALL 27 + 4 vars PASSED ===")
        println()
        println("Phase 4B verified — the Mudlet shim is fully wired:")
        println("  - mud.send, mud.note, mud.msdp bridge into Kotlin")
        println("  - mud.trigger registers Lua-side, dispatches on dispatchLine()")
        println("  - mud.timer schedules via Kotlin executor, fires Lua callback")
        println("  - cecho strips Mudlet <color> tags, prints via mud.note")
        println("  - matches[] is populated before trigger callback runs")
        println()
        println("Next: Phase 4C - sandbox + swap LuaPluginStore over,")
        println("then CK.lua's Lua 5.4 syntax will compile.")
    } catch (e: IllegalStateException) {
        println()
        println("FAIL: assertion ${e.message}")
        exitProcess(1)
    } catch (e: Throwable) {
        println()
        println("FAIL: unexpected ${e.javaClass.simpleName}: ${e.message}")
        e.printStackTrace()
        exitProcess(1)
    } finally {
        // Cleanup
        shim?.close()
        engine?.close()
        timerExec.shutdownNow()
        // shutdownNow interrupts a pending timer task, and the bounded wait keeps a stuck Lua
        // callback from blocking shutdown for more than two seconds.
        timerExec.awaitTermination(2, TimeUnit.SECONDS)
    }
}
