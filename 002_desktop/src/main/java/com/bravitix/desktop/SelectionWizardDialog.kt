/*
 * Turns a terminal selection into an alias, a trigger or a custom channel, depending on the chosen
 * mode. SelectionWizardDialog splits the selected text into lines and hands them to
 * SaveRecordingDialog (alias), or hands the first non-blank line to the trigger or channel wizard.
 * The trigger wizard keeps its tokens, actions, conditions, logic and name as Compose state. On
 * every recomposition it rebuilds the pattern and commands with WizardCodeGenerator, and on save
 * it appends a Trigger to the session's script data and persists that data with ScriptStore. The
 * channel wizard adds a CustomChannel with its log and seen entries to the session, then saves the
 * channels with ChannelStore and the chat-panel prefs with ChannelPrefs.
 */
package com.bravitix.desktop

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.bravitix.client.ChannelPrefs
import com.bravitix.client.ChannelStore
import com.bravitix.client.CustomChannel
import com.bravitix.client.GameSession
import com.bravitix.client.ScriptStore
import com.bravitix.client.Trigger
import com.bravitix.client.WizardAction
import com.bravitix.client.WizardActionType
import com.bravitix.client.WizardCodeGenerator
import com.bravitix.client.WizardCondition
import com.bravitix.client.WizardConditionType
import com.bravitix.client.WizardPatternToken
import com.bravitix.client.WizardTriggerState
import java.util.Collections

/**
 * What the terminal's "make … from selection" items open: ALIAS is [SaveRecordingDialog] with the
 * selected lines as its body, TRIGGER the trigger wizard, CHANNEL a custom channel form.
 */
@Composable
internal fun SelectionWizardDialog(view: SessionView, mode: WizardMode, text: String, onDismiss: () -> Unit) {
    // Only the alias and trigger branches use the session; the channel wizard takes the whole view
    // because it also updates the view's channel prefs.
    val session = view.session
    when (mode) {
        // Each line is trimmed and empty lines are dropped, so "  look\n\n  north " becomes the
        // body ["look", "north"].
        WizardMode.ALIAS -> SaveRecordingDialog(
            session,
            text.lines().map { it.trim() }.filter { it.isNotEmpty() },
            "Make alias from selection",
            onDismiss,
        )
        // The selection must hold at least one non-blank line, because `first` throws
        // NoSuchElementException when no line matches.
        WizardMode.TRIGGER -> TriggerWizardDialog(
            session,
            text.lines().first { it.isNotBlank() }.trim(),
            onDismiss,
        )
        WizardMode.CHANNEL -> ChannelWizardDialog(
            view,
            text.lines().first { it.isNotBlank() }.trim(),
            onDismiss,
        )
    }
}

/**
 * Matches a token made only of word characters; only such tokens get a click handler in the
 * pattern row.
 */
private val WORD = Regex("\\w+")
/**
 * The order a click cycles through: LITERAL first, then the kind half of each (kind, label) pair
 * in CAPTURE_KINDS.
 */
private val TOKEN_KINDS = listOf(WizardPatternToken.LITERAL) + WizardPatternToken.CAPTURE_KINDS.map { it.first }
/**
 * Every action type from every group, flattened into one list; an action's `type` is compared with
 * these ids.
 */
private val ACTION_TYPES = WizardActionType.GROUPS.flatMap { it.types }
/** The params each action type reads in [WizardCodeGenerator]. */
private val ACTION_PARAMS = mapOf(
    WizardActionType.SEND_COMMAND to listOf("command"),
    WizardActionType.SEND_FOCUS to listOf("skill"),
    WizardActionType.SEND_TELL to listOf("target", "message"),
    WizardActionType.SEND_CHANNEL to listOf("channel", "message"),
    WizardActionType.NOTIFICATION to listOf("title", "body"),
    WizardActionType.SET_VARIABLE to listOf("name", "value"),
    WizardActionType.INCREMENT_COUNTER to listOf("name", "delta"),
)

/**
 * The selected line as pattern tokens (its words can be clicked into captures), actions and
 * conditions; saves what [WizardCodeGenerator.generate] makes of them as a regex trigger, refused
 * while the generator reports issues or there is nothing to do.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TriggerWizardDialog(session: GameSession, line: String, onDismiss: () -> Unit) {
    // Splits the line into alternating runs of word and non-word characters, so the tokens joined
    // back together equal the line. For example, "You hit the orc." becomes "You", " ", "hit", "
    // ", "the", " ", "orc", ".". `remember` has no key, so the tokens are computed once for the
    // dialog's lifetime.
    val tokens = remember {
        Regex("\\w+|\\W+").findAll(line)
            .map { WizardPatternToken(it.value, WizardPatternToken.LITERAL) }
            .toList()
            .toMutableStateList()
    }
    // Starts with one empty send-command row; its commands stay blank until a param is typed, and
    // Save refuses blank commands.
    val actions = remember { mutableStateListOf(WizardAction(WizardActionType.SEND_COMMAND)) }
    val conditions = remember { mutableStateListOf<WizardCondition>() }
    // Holds "all" or "any", the two ids the logic Picker offers.
    var logic by remember { mutableStateOf("all") }
    var name by remember { mutableStateOf("") }
    // Set only by the Save button's checks and shown in red until the next click.
    var error by remember { mutableStateOf<String?>(null) }
    // Neighbouring literal words go to the generator as one piece of text.
    val pieces = tokens.fold(listOf<WizardPatternToken>()) { acc, t ->
        val last = acc.lastOrNull()
        // Merges runs of literals and leaves captures alone. With "hit" captured, the tokens of
        // "You hit the orc." fold to "You ", the capture "hit", and " the orc.".
        if (last?.kind == WizardPatternToken.LITERAL && t.kind == WizardPatternToken.LITERAL) {
            acc.dropLast(1) + last.copy(text = last.text + t.text)
        } else {
            acc + t
        }
    }
    // Runs on every recomposition, so the pattern, commands and issues shown below follow each
    // edit to the state lists or fields. The Save button reads this same `result`.
    val result = WizardCodeGenerator.generate(
        WizardTriggerState(
            examples = listOf(line),
            tokens = pieces,
            actions = actions,
            conditions = conditions,
            conditionLogic = logic,
            name = name,
        ),
        session.charName,
    )
    DraggableDialog(onDismiss, "Make trigger from selection", 760.dp, 620.dp) {
        Column(
            Modifier.fillMaxSize().padding(12.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            OutlinedTextField(
                name,
                { name = it },
                Modifier.fillMaxWidth(),
                label = { Text("Name (optional)") },
                singleLine = true,
            )
            Text(
                "Click a word to capture it as %1, %2, … (click again for the next kind):",
                color = CT.textDim,
                fontSize = 12.sp,
            )
            FlowRow {
                tokens.forEachIndexed { i, t ->
                    val label = WizardPatternToken.CAPTURE_KINDS.toMap()[t.kind]
                    // A literal kind has no entry in the CAPTURE_KINDS map, so `label` is null and
                    // the raw text is shown. A capture is shown as its label in the accent colour.
                    Text(
                        if (label == null) t.text else "‹$label›",
                        color = if (label == null) CT.textBright else CT.accent,
                        fontFamily = FontFamily.Monospace,
                        fontSize = 14.sp,
                        modifier = if (!WORD.matches(t.text)) Modifier else Modifier.clickable {
                            // Advances the token to the next kind, wrapping with the modulo. With
                            // three kinds in the list, a click on the third gives (2 + 1) % 3 = 0,
                            // which is back to LITERAL. Writing into the state list recomposes the
                            // dialog and regenerates `result`.
                            tokens[i] = t.copy(
                                kind = TOKEN_KINDS[(TOKEN_KINDS.indexOf(t.kind) + 1) % TOKEN_KINDS.size],
                            )
                        },
                    )
                }
            }
            Text("Actions", color = CT.warning, fontWeight = FontWeight.Bold, fontSize = 13.sp)
            actions.forEachIndexed { i, a ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Picking a type replaces the action with a fresh WizardAction, so params
                    // typed for the previous type are dropped.
                    Picker(
                        ACTION_TYPES.first { it.id == a.type }.label,
                        ACTION_TYPES.map { it.id to it.label },
                    ) { actions[i] = WizardAction(it) }
                    // `getValue` throws when a type has no entry, so every type the picker offers
                    // needs a row in ACTION_PARAMS.
                    for (p in ACTION_PARAMS.getValue(a.type)) {
                        // The lambda reads `actions[i]` at the time of the edit rather than the
                        // `a` captured at composition, so it builds on the latest params map.
                        OutlinedTextField(
                            a.params[p] ?: "",
                            { v ->
                                actions[i] = actions[i].copy(params = actions[i].params + (p to v))
                            },
                            Modifier.weight(1f),
                            label = { Text(p) },
                            singleLine = true,
                        )
                    }
                }
            }
            // New actions always start as an empty send-command.
            TextButton(onClick = { actions.add(WizardAction(WizardActionType.SEND_COMMAND)) }) {
                Text("+ Action")
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Conditions: fire only when",
                    color = CT.warning,
                    fontWeight = FontWeight.Bold,
                    fontSize = 13.sp,
                )
                // Any value other than "any" is labelled "all hold", matching the "all" default.
                Picker(
                    if (logic == "any") "any holds" else "all hold",
                    listOf("all" to "all hold", "any" to "any holds"),
                ) { logic = it }
            }
            conditions.forEachIndexed { i, c ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Unlike an action, a condition keeps its typed params when its type changes,
                    // because only `type` is copied.
                    Picker(
                        WizardConditionType.ALL.first { it.id == c.type }.label,
                        WizardConditionType.ALL.map { it.id to it.label },
                    ) {
                        conditions[i] = conditions[i].copy(type = it)
                    }
                    // Every condition type shows the same two fields, stored under the keys "name"
                    // and "value".
                    for (p in listOf("name", "value")) {
                        OutlinedTextField(
                            c.params[p] ?: "",
                            { v ->
                                conditions[i] = conditions[i].copy(params = conditions[i].params + (p to v))
                            },
                            Modifier.weight(1f),
                            label = { Text("variable $p") },
                            singleLine = true,
                        )
                    }
                }
            }
            // New conditions start as VAR_EQUALS with no params.
            TextButton(onClick = { conditions.add(WizardCondition(WizardConditionType.VAR_EQUALS)) }) {
                Text("+ Condition")
            }
            Text(
                "Pattern: ${result.pattern}",
                color = CT.textBright,
                fontFamily = FontFamily.Monospace,
                fontSize = 12.sp,
            )
            Text(
                "Commands: ${result.commands}",
                color = CT.textBright,
                fontFamily = FontFamily.Monospace,
                fontSize = 12.sp,
            )
            // Each issue reported by the generator is listed here; while any remain, Save is
            // refused.
            result.issues.forEach { Text(it, color = CT.warning, fontSize = 12.sp) }
            error?.let { Text(it, color = CT.danger, fontSize = 12.sp) }
            Row(Modifier.fillMaxWidth(), Arrangement.End) {
                TextButton(onClick = onDismiss) { Text("Cancel", color = CT.textPrimary) }
                // The checks run in order: issues first, then blank commands. On either failure
                // the dialog stays open with the message. A saved trigger is always enabled,
                // case-insensitive, and takes `isRegex` from the generator. The whole script data
                // is then saved under the character name and the persistence key suffix before the
                // dialog closes.
                Button(
                    onClick = {
                        error = if (result.issues.isNotEmpty()) "Fix the issues above first"
                            else if (result.commands.isBlank()) "Add an action"
                            else null
                        if (error != null) return@Button
                        session.scriptEngine.data.triggers.add(
                            Trigger(
                                name = name.trim(),
                                pattern = result.pattern,
                                commands = result.commands,
                                enabled = true,
                                caseSensitive = false,
                                isRegex = result.isRegex,
                            ),
                        )
                        ScriptStore.save(
                            session.charName,
                            session.scriptEngine.data,
                            session.persistenceKeySuffix(),
                        )
                        onDismiss()
                    },
                    colors = ButtonDefaults.buttonColors(backgroundColor = CT.accent, contentColor = CT.bgDeep),
                ) { Text("Save trigger") }
            }
        }
    }
}

/** A button showing [label] that opens a menu of (id, label) [options]. */
@Composable
private fun Picker(label: String, options: List<Pair<String, String>>, onPick: (String) -> Unit) {
    // Local to each Picker instance, so each row's menu opens on its own.
    var open by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { open = true }) { Text("$label ▾", color = CT.accent, fontSize = 12.sp) }
        DropdownMenu(open, { open = false }) {
            // Closes the menu before reporting the pick, and passes the id, not the shown label.
            options.forEach { (id, text) ->
                DropdownMenuItem(onClick = {
                    open = false
                    onPick(id)
                }) { Text(text) }
            }
        }
    }
}

/**
 * A custom channel named by the user whose pattern starts as the selected line (regex characters
 * escaped); added to the session and its [ChannelStore] set, with a log as loadSettings gives the
 * stored ones, so ChannelDetector routes matching lines to `custom_<name>` at once.
 */
@Composable
private fun ChannelWizardDialog(view: SessionView, line: String, onDismiss: () -> Unit) {
    val session = view.session
    var name by remember { mutableStateOf("") }
    var pattern by remember {
        // Backslash-escapes the regex metacharacters \ ^ $ . | ? * + ( ) [ ] { } and anchors only
        // the start. For example, "[Gossip] hello." becomes ^\[Gossip\] hello\. .
        mutableStateOf("^" + line.replace(Regex("[\\\\^$.|?*+()\\[\\]{}]")) { "\\" + it.value })
    }
    var error by remember { mutableStateOf<String?>(null) }
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            Modifier.width(520.dp).border(CT.borderWidth, CT.accentDim, CT.dialogShape),
            shape = CT.dialogShape,
            color = CT.bgChrome,
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    "Make channel from selection",
                    color = CT.warning,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Typing in either field clears a shown error, so the message only describes the
                // last attempted save.
                OutlinedTextField(
                    name,
                    {
                        name = it
                        error = null
                    },
                    Modifier.fillMaxWidth(),
                    label = { Text("Channel name") },
                    singleLine = true,
                )
                OutlinedTextField(
                    pattern,
                    {
                        pattern = it
                        error = null
                    },
                    Modifier.fillMaxWidth(),
                    label = { Text("Pattern (regex, any case)") },
                    singleLine = true,
                )
                error?.let { Text(it, color = CT.danger, fontSize = 12.sp) }
                Row(Modifier.fillMaxWidth(), Arrangement.End) {
                    TextButton(onClick = onDismiss) { Text("Cancel", color = CT.textPrimary) }
                    // The name is checked before the regex. The channel's log is added as a
                    // synchronized list, and `putIfAbsent` keeps any log and seen count already
                    // held under the same `custom_<name>` key. ChannelStore saves the session's
                    // full custom channel list.
                    Button(
                        onClick = {
                            val ch = CustomChannel(name = name.trim(), patternString = pattern)
                            error = if (ch.name.isEmpty()) "Channel name required"
                                else if (!ch.isValid()) "Not a valid regex"
                                else null
                            if (error != null) return@Button
                            session.customChannels.add(ch)
                            session.channelLogs.putIfAbsent(
                                "custom_${ch.name}",
                                Collections.synchronizedList(mutableListOf()),
                            )
                            session.channelSeen.putIfAbsent("custom_${ch.name}", 0)
                            ChannelStore.save(
                                session.charName,
                                session.customChannels,
                                session.persistenceKeySuffix(),
                            )
                            // Shown and tracked in the chat panel, as the Channels dialog's Add does.
                            val key = "custom_${ch.name}"
                            view.channelPrefs = view.channelPrefs.run {
                                // The copy is positional: the key is appended to the first three
                                // ChannelPrefs parameters, which must stay order, visible and
                                // tracked in that order.
                                copy(order + key, visible + key, tracked + key)
                            }
                            ChannelPrefs.save(
                                session.charName,
                                session.persistenceKeySuffix(),
                                view.channelPrefs,
                            )
                            onDismiss()
                        },
                        colors = ButtonDefaults.buttonColors(backgroundColor = CT.accent, contentColor = CT.bgDeep),
                    ) { Text("Add channel") }
                }
            }
        }
    }
}
