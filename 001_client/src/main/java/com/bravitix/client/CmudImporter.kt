package com.bravitix.client

import java.io.File

/**
 * Imports a CMUD package (.pkg — a SQLite database, detected by
 * SqliteFile.looksLikeSqlite) into a generated Lua script.  Mirrors
 * MudletImporter's result shape.
 *
 * Bodies are embedded VERBATIM (long-bracket) and executed at runtime
 * by the ZS interpreter (ZS.run), so interpreter improvements apply
 * without re-importing.
 *  - class folders → seeded ZS.classes toggles; disabled classes skip at
 *    invoke time (the `zsafe` alias is appended to each import)
 *  - variables → seeded ZS.vars values
 *  - aliases/triggers → `mud.alias`/`mud.triggerRegex` registrations
 *  - speedwalks → `mud.alias` bodies handed to ZS.walk
 *  - buttons → aliases named after the button; gauges and empty buttons are skipped
 *  - timers → logged only
 */
object CmudImporter {

    // CMUD column indexes (settings table).
    private const val COL_ID = 0
    private const val COL_KIND = 1
    private const val COL_SUBKIND = 2
    private const val COL_PARENT = 4
    private const val COL_ENABLED = 7
    private const val COL_NAME = 13
    private const val COL_VAL = 15

    /** #commands the ZS interpreter handles; scanBody doesn't warn about them. */
    private val SUPPORTED: Set<String> = setOf(
        "VAR", "VARIABLE", "ADD", "MATH", "IF", "CASE",
        "LOOP", "LOO", "WHILE", "SHOW", "ECHO", "SAY", "PRINT",
        "WIN", "WINDOW", "CAPTURE", "GAG", "SEND", "CR",
        "T+", "T-", "WAIT", "WA",
    )

    /** Cosmetic #commands that do nothing in BraviTix; scanBody notes them as no-ops. */
    private val NOOPS: Set<String> = setOf(
        "BEEP", "CLR", "SLOW", "STEP", "PAUSE", "TS", "TZ",
        "NOOP", "NOP", "EXECWIN", "C+", "C-",
    )

    /** CMUD % functions the ZS interpreter evaluates.  Anything else evaluates to blank. */
    private val FUNCS: Set<String> = setOf(
        "ansi", "random", "ismember", "item", "numitems", "additem", "delitem",
        "float", "int", "abs", "eval", "concat", "format", "word",
        "trim", "lower", "upper", "len", "proper", "if",
    )

    /** Trigger patterns that wait on a login prompt (name or password). */
    private val LOGIN_PROMPT = Regex("(?i)(what name|name do you wish|enter your name|your password|password:)")

    /** True if [bytes] should be parsed as a CMUD package. */
    fun looksLikeCmudPkg(bytes: ByteArray): Boolean = SqliteFile.looksLikeSqlite(bytes)

    fun importPkg(bytes: ByteArray, outputDir: File, sourcePath: String): MudletImporter.ImportResult {
        val errors = mutableListOf<String>()
        val entities = mutableListOf<MudletImporter.ImportedEntity>()

        val rows: List<SqliteFile.Row>
        try {
            // Failing to read the settings table aborts the whole import with a single error and
            // no entities or file.
            rows = SqliteFile.readTable(bytes, "settings")
        } catch (e: Exception) {
            return MudletImporter.ImportResult(
                sourcePath, emptyList(), listOf("Couldn't read CMUD package: ${e.message}"),
            )
        }
        val pkgName = try {
            // Column 3 of the first "desc" row gives the package name. A read failure, a missing
            // row or a blank value all fall back to "CmudPackage".
            SqliteFile.readTable(bytes, "desc").firstOrNull()?.str(3)?.takeIf { it.isNotBlank() } ?: "CmudPackage"
        } catch (e: Exception) { "CmudPackage" }

        // Characters outside [A-Za-z0-9_-] become "_" so the package name can't leave outputDir or
        // form an invalid file name.
        val safeName = pkgName.replace(Regex("[^A-Za-z0-9_-]"), "_")
        val outFile = File(outputDir, "${safeName}_cmud.lua")

        // One row of the settings table.
        class Setting(
            val id: Long, val kind: Long, val subkind: Long, val parent: Long,
            val enabled: Boolean, val name: String, val value: String,
        )

        val all = rows.map {
            // When the id column is null the SQLite rowid is used, so byId lookups and parent
            // links still resolve.
            Setting(it.int(COL_ID) ?: it.rowid, it.int(COL_KIND) ?: -1,
                it.int(COL_SUBKIND) ?: 0, it.int(COL_PARENT) ?: 0,
                enabled = (it.int(COL_ENABLED) ?: -1) != 0L,
                name = it.str(COL_NAME) ?: "", value = it.str(COL_VAL) ?: "")
        }
        val byId = all.associateBy { it.id }

        /** Slash-separated names of the class folders above [s], outermost first (at most 16 levels). */
        fun classPath(s: Setting): String {
            val parts = mutableListOf<String>()
            var p = byId[s.parent]
            var hops = 0
            // The hop counter caps the walk at 16 parents, so a parent cycle in the table can't
            // loop forever. Ancestors beyond that depth are left out of the path.
            while (p != null && hops++ < 16) {
                // Only class folders (kind 1) with a name are added to the path. Unnamed or
                // non-class ancestors are passed through without adding a segment.
                if (p.kind == 1L && p.name.isNotBlank()) parts.add(0, p.name)
                p = byId[p.parent]
            }
            return parts.joinToString("/")
        }

        val sb = StringBuilder()
        sb.append("-- ============================================================\n")
        sb.append("-- Imported CMUD package: ${commentText(pkgName)}\n")
        sb.append("-- Source: ${commentText(sourcePath)}\n")
        sb.append("-- Bodies run as ORIGINAL zScript via the ZS interpreter —\n")
        sb.append("-- interpreter improvements apply on client updates without\n")
        sb.append("-- re-importing.  Class folders map to toggles: type 'zsafe'\n")
        sb.append("-- to list them, 'zsafe <class> on|off' to flip one.\n")
        sb.append("-- ============================================================\n\n")

        // Class tree → the shared ZS.classes toggle registry (seed defaults, never clobber).
        val classes = all.filter { it.kind == 1L && it.name.isNotBlank() }
        sb.append(";(function()\n")
        for (c in classes) {
            // The nil check seeds a default only. A toggle already set at runtime, or by another
            // package, survives re-import.
            sb.append("    if ZS.classes[").append(luaStr(c.name))
                .append("] == nil then ZS.classes[").append(luaStr(c.name))
                .append("] = ").append(if (c.enabled) "true" else "false").append(" end\n")
        }
        sb.append("end)();\n\n")

        // Variables → seed ZS.vars defaults (never clobber existing values).
        val vars = all.filter { it.kind == 3L }
        sb.append(";(function()\n")
        for (v in vars) {
            if (v.name.isNotBlank()) {
                sb.append("    if ZS.vars[").append(luaStr(v.name))
                    .append("] == nil then ZS.vars[").append(luaStr(v.name)).append("] = ")
                    .append(luaLong(v.value)).append(" end\n")
            }
        }
        sb.append("end)();\n\n")
        // All variables count toward this total, including blank-named ones that are skipped
        // above.
        entities.add(MudletImporter.ImportedEntity(MudletImporter.Type.SCRIPT, "${vars.size} variables (kept in ZS.vars)", outFile))

        // Aliases → register now; the zScript body runs at invoke time.
        for (a in all.filter { it.kind == 2L }) {
            if (a.name.isBlank()) continue
            val warns = scanBody(a.value).toMutableList()
            // scanBody runs before the enabled check, but a disabled alias's warnings are dropped
            // and replaced by the "not imported" note.
            if (!a.enabled) {
                entities.add(MudletImporter.ImportedEntity(MudletImporter.Type.ALIAS, a.name, outFile, listOf("disabled in CMUD — not imported")))
                continue
            }
            emitAlias(sb, a.name, a.value, classPath(a))
            entities.add(MudletImporter.ImportedEntity(MudletImporter.Type.ALIAS, a.name, outFile, warns))
        }

        // Triggers → mud.triggerRegex(regex, body run by ZS.run when it fires);
        // the matched line and captures are passed to the body.
        var sawLoginAuto = false
        for (t in all.filter { it.kind == 5L }) {
            // A trigger's pattern is stored in the name column. With no pattern it can't be
            // registered, and it is only logged when it has a body.
            if (t.name.isBlank()) {
                if (t.value.isNotBlank()) entities.add(MudletImporter.ImportedEntity(MudletImporter.Type.TRIGGER, "(empty pattern)", outFile, listOf("trigger has no pattern — skipped")))
                continue
            }
            val warns = scanBody(t.value).toMutableList()
            if (!t.enabled) {
                entities.add(MudletImporter.ImportedEntity(MudletImporter.Type.TRIGGER, t.name, outFile, listOf("disabled in CMUD — not imported")))
                continue
            }
            val pat = ZScriptPattern.toRegex(t.name)
            warns.addAll(pat.warnings)
            // A trigger waiting on a login prompt goes into the `LoginAutomation`
            // class, seeded disabled, so replaying credentials is an explicit
            // opt-in (`zsafe LoginAutomation on`), whatever CMUD folder it was in.
            val isLoginAuto = LOGIN_PROMPT.containsMatchIn(t.name)
            val cls: String
            // A login-prompt trigger is moved to LoginAutomation whatever its CMUD folder, so it
            // stays off until explicitly armed.
            if (isLoginAuto) {
                warns.add("login-automation trigger — imported DISABLED (zsafe LoginAutomation on  to arm)")
                sawLoginAuto = true
                cls = "LoginAutomation"
            } else cls = classPath(t)
            sb.append("do\n")
            sb.append("    local _body = ").append(luaLong(t.value)).append("\n")
            sb.append("    local _cls = ").append(luaStr(cls)).append("\n")
            sb.append("    mud.triggerRegex(").append(luaLong(pat.regex)).append(", function(...)\n")
            // The class check runs on every fire rather than at registration, so flipping a class
            // with zsafe takes effect without reloading.
            sb.append("        if not ZS.clsEnabled(_cls) then return end\n")
            sb.append("        local a = {...}\n")
            // Trigger callbacks get the whole line first, then the captures. P.line holds the
            // line, and the captures shift down to P[1], P[2], and so on.
            sb.append("        local P = { line = a[1] }\n")
            sb.append("        for i = 2, #a do P[i - 1] = a[i] end\n")
            sb.append("        ZS.run(_body, P)\n")
            sb.append("    end)\n")
            sb.append("end\n\n")
            entities.add(MudletImporter.ImportedEntity(MudletImporter.Type.TRIGGER, t.name, outFile, warns))
        }
        // LoginAutomation is seeded false only when a login trigger was seen. The nil check keeps
        // a user's earlier "on" across re-imports.
        if (sawLoginAuto) {
            sb.append(";(function() if ZS.classes[\"LoginAutomation\"] == nil then ")
                .append("ZS.classes[\"LoginAutomation\"] = false end end)();\n\n")
        }

        // Speedwalks → aliases that hand the path to ZS.walk (enabled ones only).
        for (p in all.filter { it.kind == 4L }) {
            if (p.name.isNotBlank() && p.enabled) {
                sb.append("mud.alias(").append(luaLong(aliasPattern(p.name))).append(", function() ZS.walk(").append(luaLong(p.value)).append(") end)\n")
                entities.add(MudletImporter.ImportedEntity(MudletImporter.Type.ALIAS, "${p.name} (speedwalk)", outFile))
            }
        }
        sb.append("\n")

        // Buttons → aliases; gauges and empty buttons are skipped with a log entry.
        for (b in all.filter { it.kind == 7L }) {
            // Subkind 5 is treated as a gauge. A gauge or an empty button is logged but never
            // turned into an alias.
            if (b.subkind == 5L || b.value.isBlank()) {
                entities.add(MudletImporter.ImportedEntity(MudletImporter.Type.SCRIPT, "button: ${b.name}", outFile,
                    listOf("CMUD button/gauge — no button bar in BraviTix; ${if (b.subkind == 5L) "gauge skipped" else "skipped (empty)"}")))
                continue
            }
            // The alias name is the button's caption, lowercased, letters and digits only.
            val lower = b.name.lowercase()
            // Everything but lowercase letters and digits is stripped, so "Heal Me!" becomes
            // "healme". A caption with no such characters yields a blank name and is silently
            // skipped.
            val aliasName = lower.replace(Regex("[^a-z0-9]"), "")
            if (aliasName.isBlank()) continue
            val warns = scanBody(b.value).toMutableList()
            warns.add("was a CMUD button — now the alias '$aliasName'")
            emitAlias(sb, aliasName, b.value, classPath(b))
            entities.add(MudletImporter.ImportedEntity(MudletImporter.Type.ALIAS, "$aliasName (button '${b.name}')", outFile, warns))
        }

        // Timers aren't imported; each one is logged.
        for (t in all.filter { it.kind == 6L }) {
            val label = t.name.ifBlank { "(unnamed timer)" }
            entities.add(MudletImporter.ImportedEntity(MudletImporter.Type.TIMER, label, outFile, listOf("CMUD timers aren't imported yet — recreate in Tools → Timers")))
        }
        sb.append(ZSAFE_ALIAS)
        sb.append("\nmud.note(").append(luaStr("[CMUD] $pkgName loaded — type 'zsafe' to see class toggles.")).append(")\n")
        // A write failure is recorded as an error rather than thrown. The entity list is still
        // returned and logged.
        try { outFile.writeText(sb.toString(), Charsets.UTF_8) } catch (e: Exception) { errors.add("Couldn't write ${outFile.name}: ${e.message}") }

        val result = MudletImporter.ImportResult(sourcePath, entities, errors)
        ScriptErrorLog.log("import", "CMUD import $sourcePath: ${result.totalEntities} entities, ${result.flaggedEntities.size} flagged, ${errors.size} errors")
        return result
    }

    /** `zsafe` — list/toggle the ZS.classes class toggles at runtime.
     *  Appended to every import. */
    private const val ZSAFE_ALIAS = "\ndo\n    mud.alias([==[zsafe(?:\\s+(.*))?]==], function()\n        local rest = ((matches and matches[2]) or \"\"):match(\"^%s*(.-)%s*$\")\n        if rest == \"\" then\n            mud.note(\"==== zsafe: CMUD class toggles ====\")\n            local names = {}\n            for k in pairs(ZS.classes) do names[#names + 1] = k end\n            table.sort(names)\n            for _, k in ipairs(names) do\n                mud.note(\"  \" .. k .. \" = \" .. tostring(ZS.classes[k] ~= false))\n            end\n            mud.note(\"  (zsafe <class> on|off)\")\n            return\n        end\n        local name, state = rest:match(\"^(.-)%s+(%S+)$\")\n        if not name then mud.note(\"usage: zsafe <class> on|off\") return end\n        local on = (state:lower() == \"on\" or state == \"1\" or state:lower() == \"true\")\n        ZS.classes[name] = on\n        if type(ZS._markDirty) == \"function\" then ZS._markDirty() end\n        mud.note(\"[zsafe] \" .. name .. \" = \" .. tostring(on))\n    end)\nend\n"

    /** Emit a mud.alias whose body is the verbatim zScript, run at invoke
     *  time by ZS.run — the text after the name is passed as P.rest and
     *  split on whitespace into P[1], P[2], ... (blank when absent). */
    private fun emitAlias(sb: StringBuilder, name: String, body: String, cls: String) {
        sb.append("do\n")
        sb.append("    local _body = ").append(luaLong(body)).append("\n")
        sb.append("    local _cls = ").append(luaStr(cls)).append("\n")
        sb.append("    mud.alias(").append(luaLong(aliasPattern(name))).append(", function()\n")
        sb.append("        if not ZS.clsEnabled(_cls) then return end\n")
        // The argument text defaults to "" so gmatch and P.rest still work when the alias is typed
        // bare.
        sb.append("        local rest = (matches and matches[2]) or \"\"\n")
        sb.append("        local P = { rest = rest }\n")
        sb.append("        for w in rest:gmatch(\"%S+\") do P[#P + 1] = w end\n")
        sb.append("        ZS.run(_body, P)\n")
        sb.append("    end)\n")
        sb.append("end\n\n")
    }

    /** CMUD alias name → regex (escaped literal name + optional args). */
    private fun aliasPattern(name: String): String {
        // Regex metacharacters are backslash-escaped so the alias name matches literally. For
        // example, "a.b" becomes "a\.b".
        val esc = name.map { if (it in "\\^\$.|?*+()[]{}") "\\$it" else "$it" }.joinToString("")
        // The optional group captures the argument text after whitespace. It is matches[2] in the
        // generated alias and is nil when there are no arguments.
        return "$esc(?:\\s+(.*))?"
    }

    /** Flag CMUD syntax BraviTix can't run: unknown #commands, no-op
     *  #commands and unsupported % functions, each reported once. */
    internal fun scanBody(body: String): List<String> {
        val warns = mutableListOf<String>()
        val seen = mutableSetOf<String>()
        // #commands anywhere in the body; a command also counts as known when it is
        // an abbreviation (2+ letters) that is a prefix of exactly one known command.
        for (m in Regex("#([A-Za-z]+[+-]?|\\d+)").findAll(body)) {
            val kw = m.groupValues[1].uppercase()
            // A run of digits after # is a repeat count, not a command, so it is never warned
            // about.
            if (kw.matches(Regex("\\d+"))) continue
            val known = kw in SUPPORTED || kw in NOOPS ||
                SUPPORTED.count { it.startsWith(kw) && kw.length >= 2 } == 1 ||
                NOOPS.count { it.startsWith(kw) && kw.length >= 2 } == 1
            // The "c"/"n"/"f" prefixes in seen keep each warning kind distinct, so each command or
            // function is reported at most once per body.
            if (!known && seen.add("c$kw")) warns.add("#$kw not supported — those commands are skipped")
            else if (kw in NOOPS && seen.add("n$kw")) warns.add("#$kw is a no-op in BraviTix")
        }
        for (m in Regex("%([a-zA-Z_][a-zA-Z0-9_]*)\\(").findAll(body)) {
            val f = m.groupValues[1].lowercase()
            if (f !in FUNCS && seen.add("f$f")) warns.add("%$f() not supported — evaluates blank")
        }
        return warns
    }

    /**
     * Quotes, backslashes and line breaks are escaped so any name fits on one line in a
     * double-quoted Lua string.
     */
    private fun luaStr(s: String): String =
        "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\""

    /** Text for a single-line Lua `--` comment: line breaks become spaces. */
    private fun commentText(s: String): String = s.replace(Regex("[\\r\\n]"), " ")

    /** Long-bracket Lua string literal, verbatim.  The level starts at 2
     *  and rises while the body contains the matching closer;
     *  Lua drops a newline right after the opening bracket, so a leading
     *  one is doubled. */
    private fun luaLong(s: String): String {
        var level = 2
        // The level rises until the body has no "]==...]" closer of that length. A body holding
        // "]==]" gets level 3, "]===]".
        while (s.contains("]" + "=".repeat(level) + "]")) level++
        val eq = "=".repeat(level)
        // Lua drops one newline right after the opening bracket, so a body starting with "\n" gets
        // an extra one to keep its first line break. A body starting with "\r" also gets "\n"
        // prepended, since the bracket would otherwise swallow the "\r".
        val body = if (s.startsWith("\n") || s.startsWith("\r")) "\n" + s else s
        return "[" + eq + "[" + body + "]" + eq + "]"
    }
}
