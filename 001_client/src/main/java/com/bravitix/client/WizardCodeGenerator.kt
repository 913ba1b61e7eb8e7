/*
 * Turns wizard-built trigger state into a TinTin++ regex pattern and command text. generate runs
 * buildPattern over the tokens and buildBodyLines over the actions and conditions, then packs both
 * into a Result. buildBodyLines converts each action through actionToTinTin and each condition
 * through conditionToTinTin. One mutable issues list is created per call and passed to each body
 * builder, so a skipped action or condition adds a message there instead of failing.
 */
package com.bravitix.client

/**
 * Converts a [WizardTriggerState] into a TinTin++ regex trigger pattern and
 * command body.
 *
 *  - Pattern slots become capture groups: `(\w+)` for player/word,
 *    `(\d+)` for numbers and `(.+?)` for anything (`(.+)` when it ends the
 *    pattern, so it takes the rest of the line).
 *  - The `me` kind is replaced by the escaped character name.
 *  - Conditions wrap all action lines in a single `#if {expr} {actions}` guard.
 *
 * Problems found while generating (unknown action types, incomplete
 * conditions) are reported in [Result.issues].
 */
object WizardCodeGenerator {

    /**
     * Returned by generate. pattern always starts with ^ and gets no trailing $. commands holds
     * one line per action, or a single #if line. issues lists problems in the order they were
     * found.
     */
    data class Result(
        val pattern: String,
        val commands: String,
        val isRegex: Boolean = true,
        val issues: List<String> = emptyList()
    )

    /** Generate a Result from the current Wizard state. */
    fun generate(state: WizardTriggerState, charName: String): Result {
        val issues = mutableListOf<String>()
        val pattern = buildPattern(state.tokens, charName)
        val bodyLines = buildBodyLines(state.actions, state.conditions, state.conditionLogic, issues)
        /**
         * With a guard the list holds only one line, so this join leaves it unchanged.
         */
        val body = bodyLines.joinToString("\n")
        return Result(
            pattern = pattern,
            commands = body,
            isRegex = true,
            issues = issues
        )
    }

    // ── Private builders ──────────────────────────────────────────────────────

    private fun buildPattern(tokens: List<WizardPatternToken>, charName: String): String {
        val sb = StringBuilder("^")
        for ((i, tok) in tokens.withIndex()) {
            when (tok.kind) {
                // Escaping makes characters such as . or ( in the literal text or the character
                // name match themselves rather than act as regex syntax.
                WizardPatternToken.LITERAL  -> sb.append(Regex.escape(tok.text))
                WizardPatternToken.ME       -> sb.append(Regex.escape(charName))
                WizardPatternToken.PLAYER   -> sb.append("(\\w+)")
                // Example: PLAYER, LITERAL " gives you ", ANYTHING yields ^(\w+), then the escaped
                // literal, then (.+). An ANYTHING earlier in the list becomes the lazy (.+?), so
                // the text that follows decides where it stops.
                WizardPatternToken.ANYTHING -> sb.append(if (i == tokens.lastIndex) "(.+)" else "(.+?)")
                WizardPatternToken.NUMBER   -> sb.append("(\\d+)")
                WizardPatternToken.WORD     -> sb.append("(\\w+)")
                else                        -> sb.append(Regex.escape(tok.text))
            }
        }
        return sb.toString()
    }

    private fun buildBodyLines(
        actions: List<WizardAction>,
        conditions: List<WizardCondition>,
        logic: String,
        issues: MutableList<String>
    ): List<String> {
        val actionLines = actions.flatMap { actionToTinTin(it, issues) }
        // Without conditions the actions are returned unguarded, one per line.
        if (conditions.isEmpty()) return actionLines

        val condStrs = conditions.mapNotNull { conditionToTinTin(it, issues) }
        // If every condition was skipped, the actions still run unguarded, and the skips are
        // already recorded in issues.
        if (condStrs.isEmpty()) return actionLines

        // Only the exact string "any" selects OR. Any other value, including an empty one,
        // combines the conditions with AND.
        val joiner = if (logic == "any") " || " else " && "
        val condExpr = condStrs.joinToString(joiner)
        // Actions are joined with "; " to fit inside one pair of braces. With no action lines the
        // guard gets an empty body. Example: hp equals 10 and mana greater than 5 under "all",
        // with the single command kick, gives #if {@hp == 10 && @mana > 5} {kick}.
        val body = actionLines.joinToString("; ")

        return listOf("#if {$condExpr} {$body}")
    }

    private fun actionToTinTin(action: WizardAction, issues: MutableList<String>): List<String> {
        // Each branch returns zero or one line. A blank required parameter drops the action
        // without adding an issue; only an unrecognised type adds one.
        return when (action.type) {
            WizardActionType.SEND_COMMAND -> {
                val cmd = action.params["command"]?.trim().orEmpty()
                if (cmd.isEmpty()) emptyList() else listOf(cmd)
            }
            WizardActionType.NOTIFICATION -> {
                val title = action.params["title"]?.trim().orEmpty()
                val body  = action.params["body"]?.trim().orEmpty()
                // Blank parts are dropped before joining, so a title alone gives #note {Title} and
                // both give #note {Title — Body}.
                val text = listOf(title, body).filter { it.isNotEmpty() }.joinToString(" — ")
                if (text.isEmpty()) emptyList() else listOf("#note {$text}")
            }
            WizardActionType.SET_VARIABLE -> {
                val name = action.params["name"]?.trim().orEmpty()
                val value = action.params["value"]?.trim().orEmpty()
                if (name.isEmpty()) emptyList() else listOf("#var $name $value")
            }
            WizardActionType.INCREMENT_COUNTER -> {
                val name = action.params["name"]?.trim().orEmpty()
                // A missing or blank delta falls back to 1, so the name kills gives #math kills
                // @kills+1.
                val delta = action.params["delta"]?.trim()?.ifEmpty { "1" } ?: "1"
                if (name.isEmpty()) emptyList() else listOf("#math $name @$name+$delta")
            }
            WizardActionType.SEND_CHANNEL -> {
                val channel = action.params["channel"]?.trim().orEmpty()
                val msg     = action.params["message"]?.trim().orEmpty()
                if (channel.isEmpty() || msg.isEmpty()) emptyList()
                else {
                    // Labels are looked up case-sensitively, and an unlisted label is used
                    // lowercased: Guild with the message hi gives guild hi.
                    val cmd = CHANNEL_PREFIXES[channel] ?: channel.lowercase()
                    listOf("$cmd $msg")
                }
            }
            WizardActionType.SEND_TELL -> {
                val target = action.params["target"]?.trim().orEmpty()
                val msg    = action.params["message"]?.trim().orEmpty()
                if (target.isEmpty() || msg.isEmpty()) emptyList() else listOf("tell $target $msg")
            }
            WizardActionType.SEND_FOCUS -> {
                val skill = action.params["skill"]?.trim().orEmpty()
                if (skill.isEmpty()) emptyList() else listOf("focus '$skill'")
            }
            else -> {
                issues.add("Skipped unknown action type: ${action.type}")
                emptyList()
            }
        }
    }

    private fun conditionToTinTin(cond: WizardCondition, issues: MutableList<String>): String? {
        val varName = cond.params["name"]?.trim().orEmpty()
        val value   = cond.params["value"]?.trim().orEmpty()
        // The name is checked before the type, so a nameless condition is reported as such even
        // when its type is also unsupported.
        if (varName.isEmpty()) {
            issues.add("Skipped condition with no variable name.")
            return null
        }
        return when (cond.type) {
            WizardConditionType.VAR_EQUALS  -> {
                // The value stays bare, as CommandProcessor compares text as written: "ok" gives
                // @x == ok, which holds once @x is ok.
                "@$varName == $value"
            }
            // The value is inserted as written: name hp with value 50 gives @hp > 50.
            WizardConditionType.VAR_GREATER -> "@$varName > $value"
            WizardConditionType.VAR_LESS    -> "@$varName < $value"
            else -> {
                issues.add("Unsupported condition type: ${cond.type}")
                null
            }
        }
    }

    // Maps the target-channel picker label → MUD command prefix.
    private val CHANNEL_PREFIXES = mapOf(
        "OOC"     to "ooc",   "Chat"    to "chat",  "Tell"    to "tell",
        "Group"   to "gtell", "Say"     to "say",   "Quest"   to "qchat",
        "Raid"    to "raid",  "Clan"    to "clantalk",
        "Imm"     to "wiznet","Auction" to "bid",   "Newbie"  to "newbie"
    )
}
