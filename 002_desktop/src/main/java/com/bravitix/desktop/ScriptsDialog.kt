/*
 * Shows a draggable dialog whose section buttons pick one tab. The alias, trigger, timer and
 * variable tabs edit the script engine's data lists in place, then call saved, which flushes live
 * variables, writes the data through ScriptStore and bumps `version`. The tab body sits in
 * key(section, version), so each save or import drops the tab's remembered state; that reset is
 * how an edit form closes after saving. Aliases and triggers use HeadBodyForm, timers use a form
 * that restarts a running timer, and variables use NameValueForm with a sync back to the engine.
 * The plugin and Lua tabs hand off to their own panels.
 */
package com.bravitix.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Checkbox
import androidx.compose.material.CheckboxDefaults
import androidx.compose.material.Divider
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravitix.client.AdvancedEditorSupport
import com.bravitix.client.Alias
import com.bravitix.client.ScriptStore
import com.bravitix.client.Timer
import com.bravitix.client.Trigger
import com.bravitix.client.Variable
import java.util.concurrent.CancellationException

/**
 * The scripts workspace for the view's character: its aliases, triggers, timers and variables,
 * its plugins and Lua, and script import / export. Each change is saved at once and the running
 * ScriptEngine reads the same lists.
 */
@Composable
internal fun ScriptsDialog(view: SessionView, onDismiss: () -> Unit) {
    val session = view.session
    // Shared, not copied: each upsert and remove below edits these lists at once, before the save
    // that follows.
    val data = session.scriptEngine.data
    // Starts on Aliases each time the dialog opens.
    var section by remember { mutableStateOf(ScriptsSection.Aliases) }
    // The engine's lists are no Compose state: bumped after each change so the lists redraw.
    var version by remember { mutableStateOf(0) }
    // Status of the last import or export; an empty value hides the line.
    var ioResult by remember { mutableStateOf("") }
    var showLua by remember { mutableStateOf(false) }
    // Live variable values go to the stored data before each save.
    fun saved() {
        session.flushVarsToData()
        ScriptStore.save(session.charName, data, session.persistenceKeySuffix())
        // The same bump is why the Variables tab flushes again and rebuilds its list after every
        // save.
        version++
    }
    // A CancellationException gives an empty status, which hides the line; any other failure shows
    // its message.
    fun failed(e: Throwable) = if (e is CancellationException) "" else "Failed: ${e.message}"
    // Import bumps version whether or not it succeeded, so the open tab rebuilds from the lists;
    // export changes no list and bumps nothing.
    DraggableDialog(
        onDismiss,
        "Scripts — ${view.displayName}",
        titleBarExtras = {
            TextButton(onClick = {
                ioResult = ScriptIo.exportScripts(session).fold({ "Exported to ${it.path}" }, ::failed)
            }) { Text("Export…") }
            TextButton(onClick = {
                ioResult = ScriptIo.importScripts(session).fold(
                    { "Imported ${it.aliases} aliases, ${it.triggers} triggers, ${it.timers} timers" },
                    ::failed,
                )
                version++
            }) { Text("Import…") }
        },
    ) {
        Column(
            Modifier.fillMaxSize().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row {
                // One button per section, in declaration order; the current one is in the accent
                // colour.
                ScriptsSection.entries.forEach { s ->
                    TextButton(onClick = { section = s }) {
                        Text(s.name, color = if (s == section) CT.accent else CT.textDim)
                    }
                }
            }
            if (ioResult.isNotEmpty()) Text(ioResult, color = CT.warning, fontSize = 12.sp)
            Divider(color = CT.accentDim, thickness = CT.divThickness)
            // Everything remembered inside, such as the edit target and the form fields, lives
            // only until the section or version changes, so switching tabs drops an unsaved form.
            key(section, version) {
                when (section) {
                    ScriptsSection.Aliases -> {
                        // Null shows the list; otherwise the form edits this alias, new or
                        // existing.
                        var edit by remember { mutableStateOf<Alias?>(null) }
                        val a = edit
                        // The trailing lambda is onCancel, which returns to the list without
                        // saving.
                        if (a != null) HeadBodyForm(
                            "Alias",
                            a.alias,
                            a.commands,
                            AdvancedEditorSupport::serializeAlias,
                            AdvancedEditorSupport::parseAlias,
                            {},
                            { h, b ->
                                if (h.isBlank()) "Alias name is empty" else {
                                    // Matched by id: an entry with the same id is replaced in
                                    // place, and otherwise the alias is appended. The name is
                                    // trimmed but the commands are kept as typed; returning null
                                    // tells the form there is no error.
                                    data.aliases.upsert(a.copy(alias = h.trim(), commands = b)) { it.id }
                                    saved()
                                    null
                                }
                            },
                        ) { edit = null }
                        else ScriptList(
                            "Add alias",
                            { edit = Alias(name = "", alias = "", commands = "", enabled = true) },
                            data.aliases.toList(),
                        ) { al ->
                            ScriptRow(
                                al.alias,
                                al.commands,
                                al.enabled,
                                { on ->
                                    data.aliases.upsert(al.copy(enabled = on)) { it.id }
                                    saved()
                                },
                                { edit = al },
                                {
                                    data.aliases.remove(al)
                                    saved()
                                },
                            )
                        }
                    }
                    ScriptsSection.Triggers -> {
                        var edit by remember { mutableStateOf<Trigger?>(null) }
                        val t = edit
                        if (t != null) {
                            // The Regex and case flags are form state seeded from the trigger;
                            // they reach the data only on Save.
                            var regex by remember { mutableStateOf(t.isRegex) }
                            var case by remember { mutableStateOf(t.caseSensitive) }
                            HeadBodyForm(
                                "Pattern",
                                t.pattern,
                                t.commands,
                                AdvancedEditorSupport::serializeTrigger,
                                AdvancedEditorSupport::parseTrigger,
                                {
                                    Check("Regex", regex) { regex = it }
                                    Check("Case sensitive", case) { case = it }
                                },
                                { h, b ->
                                    val bad = if (regex) runCatching { Regex(h) }.exceptionOrNull() else null
                                    // With Regex on, the pattern was just test-compiled by
                                    // Kotlin's Regex; with it off, nothing is compiled. A blank
                                    // pattern is refused first, and for a bad regex only the first
                                    // line of the failure message is shown.
                                    when {
                                        h.isBlank() -> "Pattern is empty"
                                        bad != null -> "Bad regex: ${bad.message?.lineSequence()?.first()}"
                                        else -> {
                                            // Unlike the alias name, the pattern is stored
                                            // untrimmed, spaces included.
                                            data.triggers.upsert(
                                                t.copy(
                                                    pattern = h,
                                                    commands = b,
                                                    isRegex = regex,
                                                    caseSensitive = case,
                                                ),
                                            ) { it.id }
                                            saved()
                                            null
                                        }
                                    }
                                },
                            ) { edit = null }
                        } else ScriptList(
                            "Add trigger",
                            {
                                edit = Trigger(
                                    name = "",
                                    pattern = "",
                                    commands = "",
                                    enabled = true,
                                    caseSensitive = false,
                                )
                            },
                            data.triggers.toList(),
                        ) { tr ->
                            ScriptRow(
                                tr.pattern,
                                tr.commands,
                                tr.enabled,
                                { on ->
                                    data.triggers.upsert(tr.copy(enabled = on)) { it.id }
                                    saved()
                                },
                                { edit = tr },
                                {
                                    data.triggers.remove(tr)
                                    saved()
                                },
                            )
                        }
                    }
                    // Timers get the same saved, so their saves also bump version and reset this
                    // tab.
                    ScriptsSection.Timers -> TimersSection(view, ::saved)
                    ScriptsSection.Variables -> {
                        // The vars list below is remembered, so it is rebuilt only when a save or
                        // import resets this tab.
                        var edit by remember { mutableStateOf<Variable?>(null) }
                        // Values the scripts set since loading come into the data first.
                        val vars = remember { session.flushVarsToData(); data.variables.toList() }
                        val v = edit
                        if (v != null) NameValueForm(v, { edit = null }) { name, value ->
                            if (name.isBlank()) "Variable name is empty" else {
                                // syncVarsToEngine runs before saved(), whose flush copies live
                                // values back into the data, so the edited value is what gets
                                // stored rather than the engine's old one.
                                data.variables.upsert(v.copy(name = name.trim(), value = value)) { it.id }
                                session.syncVarsToEngine()
                                saved(); null
                            }
                        } else ScriptList(
                            "Add variable",
                            { edit = Variable(name = "", value = "") },
                            vars,
                        ) { va ->
                            ScriptRow("@${va.name}", va.value, null, {}, { edit = va }, {
                                // Delete uses the same order: sync first, then save. Variables
                                // have no enabled flag, so this row gets null and draws no
                                // checkbox.
                                data.variables.remove(va); session.syncVarsToEngine(); saved()
                            })
                        }
                    }
                    // Plugins keep their own state and saving; nothing here bumps version for
                    // them.
                    ScriptsSection.Plugins -> PluginsPanel(session)
                    ScriptsSection.Lua -> TextButton(onClick = { showLua = true }) {
                        Text("Open Lua plugins…", color = CT.accent)
                    }
                }
            }
        }
    }
    // Drawn outside the scripts dialog, and open until LuaDialog's dismiss callback runs.
    if (showLua) LuaDialog(session) { showLua = false }
}

/** The timers: start / stop each (its running state redraws through activeTimerVersion). */
@Composable
private fun TimersSection(view: SessionView, saved: () -> Unit) {
    val engine = view.session.scriptEngine
    val timers = engine.data.timers
    var edit by remember { mutableStateOf<Timer?>(null) }
    // Read for its effect only: reading it here makes this section redraw when it changes, so the
    // isTimerRunning checks below are redone.
    view.activeTimerVersion
    val t = edit
    if (t != null) {
        var name by remember { mutableStateOf(t.name) }
        // Kept as text so any typing is allowed; it is parsed only on Save.
        var interval by remember { mutableStateOf("${t.intervalSec}") }
        // Only the type "repeat" counts as repeating; any other type shows here as once and is
        // saved back as "once".
        var repeat by remember { mutableStateOf(t.type == "repeat") }
        var body by remember { mutableStateOf(t.commands) }
        var error by remember { mutableStateOf<String?>(null) }
        FormColumn {
            OutlinedTextField(
                name,
                { name = it },
                Modifier.fillMaxWidth().testTag("timerName"),
                label = { Text("Name") },
                singleLine = true,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    interval,
                    { interval = it },
                    Modifier.testTag("interval"),
                    label = { Text("Seconds") },
                    singleLine = true,
                )
                Check("Repeat (off: once)", repeat) { repeat = it }
            }
            ScriptBodyEditor("Commands", body, { body = it }, "body")
            FormButtons(error, { edit = null }) {
                // E.g. " 30 " gives 30, while "0", "1.5", "-5" or an empty field is refused with
                // the message below.
                val secs = interval.trim().toIntOrNull()
                error = when {
                    name.isBlank() -> "Timer name is empty"
                    secs == null || secs < 1 -> "Seconds must be a whole number, at least 1"
                    else -> {
                        // Read by id before the upsert; only a timer running at this moment is
                        // restarted, and a stopped or new one stays stopped.
                        val running = engine.isTimerRunning(t.id)
                        val new = t.copy(
                            name = name.trim(),
                            intervalSec = secs,
                            type = if (repeat) "repeat" else "once",
                            commands = body,
                        )
                        // The copy keeps the old id, so it replaces the old entry.
                        timers.upsert(new) { it.id }
                        // A running timer restarts with its new settings.
                        if (running) engine.startTimer(new)
                        saved(); null
                    }
                }
            }
        }
    } else ScriptList(
        "Add timer",
        { edit = Timer(name = "", intervalSec = 60, type = "repeat", commands = "") },
        timers.toList(),
    ) { tm ->
        val running = engine.isTimerRunning(tm.id)
        // Whether the timer runs is checked on each draw of the row, and activeTimerVersion above
        // keeps that check current.
        ScriptRow(
            tm.name,
            "${if (tm.type == "repeat") "every" else "once after"} ${tm.intervalSec}s: ${tm.commands}",
            tm.enabled,
            { on ->
                tm.enabled = on
                // Unlike aliases and triggers, the timer object itself is changed. Switching it
                // off also stops it, while switching it on doesn't start it.
                if (!on) engine.stopTimer(tm.id)
                saved()
            },
            { edit = tm },
            {
                // Stopped before it leaves the list, so deleting a running timer also ends it.
                engine.stopTimer(tm.id)
                timers.remove(tm)
                saved()
            },
        ) {
            // Start and Stop save nothing and don't bump version; the label follows
            // activeTimerVersion.
            TextButton(
                onClick = { if (running) engine.stopTimer(tm.id) else engine.startTimer(tm) },
                Modifier.testTag("run:${tm.name}"),
            ) {
                Text(if (running) "■ Stop" else "▶ Start", color = if (running) CT.good else CT.accent)
            }
        }
    }
}

/**
 * The alias / trigger form: its head (the alias word or the trigger pattern) and body, or in
 * advanced mode both as one `#alias {…} {…}` / `#action {…} {…}` text. [onSave] returns a refusal
 * message, or null when saved.
 */
@Composable
private fun HeadBodyForm(
    headLabel: String, head0: String, body0: String, serialize: (String, String) -> String,
    parse: (String) -> AdvancedEditorSupport.ParseResult, extra: @Composable () -> Unit,
    onSave: (String, String) -> String?, onCancel: () -> Unit,
) {
    // Fields are seeded once from head0 and body0; the keyed tab reset is what gives a fresh form.
    var head by remember { mutableStateOf(head0) }
    var body by remember { mutableStateOf(body0) }
    var advanced by remember { mutableStateOf(false) }
    // Filled from serialize only when advanced mode turns on, and left as it is when advanced mode
    // turns off.
    var raw by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Reads the fields back from the advanced text; a text that doesn't parse stays, with why.
    fun fromRaw(): Boolean {
        val r = parse(raw)
        val h = r.head
        val b = r.body
        // On failure, head and body keep their values and the warnings, joined by spaces, become
        // the error.
        if (h == null || b == null) error = r.warnings.joinToString(" ") else { head = h; body = b }
        return h != null && b != null
    }
    FormColumn {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Turning advanced mode on writes the fields out as text. Turning it off works only if
            // that text parses; otherwise the box stays checked and the error shows.
            Check("Advanced text", advanced) { on ->
                error = null
                if (on) {
                    raw = serialize(head, body)
                    advanced = true
                } else if (fromRaw()) advanced = false
            }
            extra()
        }
        if (advanced) ScriptBodyEditor("Source", raw, { raw = it }, "raw")
        else {
            OutlinedTextField(
                head,
                { head = it },
                Modifier.fillMaxWidth().testTag("head"),
                label = { Text(headLabel) },
                singleLine = true,
            )
            ScriptBodyEditor("Commands", body, { body = it }, "body")
        }
        // In advanced mode the text is parsed back first, and a failure blocks saving; otherwise
        // onSave's result becomes the error, with null clearing it.
        FormButtons(error, onCancel) { if (!advanced || fromRaw()) error = onSave(head, body) }
    }
}

/**
 * Edits a variable's name and value, the value field being multi-line; onSave's refusal, or null,
 * becomes the shown error.
 */
@Composable
private fun NameValueForm(v: Variable, onCancel: () -> Unit, onSave: (String, String) -> String?) {
    var name by remember { mutableStateOf(v.name) }
    var value by remember { mutableStateOf(v.value) }
    var error by remember { mutableStateOf<String?>(null) }
    FormColumn {
        OutlinedTextField(
            name,
            { name = it },
            Modifier.fillMaxWidth().testTag("varName"),
            label = { Text("Name") },
            singleLine = true,
        )
        OutlinedTextField(
            value,
            { value = it },
            Modifier.fillMaxWidth().testTag("varValue"),
            label = { Text("Value") },
        )
        FormButtons(error, onCancel) { error = onSave(name, value) }
    }
}

/**
 * Lays a form out in a vertically scrolling column with 6 dp gaps.
 */
@Composable
private fun FormColumn(content: @Composable () -> Unit) =
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) { content() }

/**
 * Shows the error, if any, above Cancel and a Save button tagged "save".
 */
@Composable
private fun FormButtons(error: String?, onCancel: () -> Unit, onSave: () -> Unit) {
    error?.let { Text(it, color = CT.danger, fontSize = 12.sp) }
    Row {
        TextButton(onClick = onCancel) { Text("Cancel", color = CT.textPrimary) }
        Button(
            onClick = onSave,
            colors = ButtonDefaults.buttonColors(backgroundColor = CT.accent, contentColor = CT.bgDeep),
            modifier = Modifier.testTag("save"),
        ) { Text("Save") }
    }
}

/**
 * Adds no Row of its own, so box and label line up only inside a caller's Row, as every caller
 * here provides; the box is tagged with the label text.
 */
@Composable
private fun Check(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Checkbox(
        checked,
        onChange,
        Modifier.testTag(label),
        colors = CheckboxDefaults.colors(checkedColor = CT.accent, uncheckedColor = CT.textDim),
    )
    Text(label, color = CT.textBright, fontSize = 12.sp)
}

/**
 * An add button over a lazy list; no key is given, so rows are keyed by position.
 */
@Composable
private fun <T> ScriptList(
    addLabel: String,
    onAdd: () -> Unit,
    items: List<T>,
    row: @Composable (T) -> Unit,
) {
    Column {
        TextButton(onClick = onAdd) { Text("+ $addLabel", color = CT.accent) }
        LazyColumn(Modifier.fillMaxSize()) { items(items) { row(it) } }
    }
}

/** One entry: an enabled box (none for [enabled] null), its head and body, Edit and Delete. */
@Composable
private fun ScriptRow(
    head: String,
    body: String,
    enabled: Boolean?,
    onToggle: (Boolean) -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    extra: @Composable () -> Unit = {},
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // A null enabled draws no checkbox, so onToggle is never called.
        if (enabled != null) Checkbox(
            enabled,
            onToggle,
            colors = CheckboxDefaults.colors(checkedColor = CT.accent, uncheckedColor = CT.textDim),
        )
        Column(Modifier.weight(1f).padding(horizontal = 6.dp)) {
            Text(head, color = CT.accent, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
            Text(
                body,
                color = CT.textDim,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Slot for row-specific buttons, e.g. the timers' Start / Stop, placed before Edit and
        // Delete.
        extra()
        TextButton(onClick = onEdit) { Text("Edit", color = CT.accent) }
        TextButton(onClick = onDelete) { Text("Delete", color = CT.danger) }
    }
}

/** Replaces the entry with [item]'s id, or adds it. */
private fun <T> MutableList<T>.upsert(item: T, id: (T) -> String) {
    // E.g. with ids a and b, an item of id b gives i = 1 and replaces that entry, while an item of
    // id c gives -1 and is appended. With duplicate ids, only the first is replaced.
    val i = indexOfFirst { id(it) == id(item) }
    if (i < 0) add(item) else set(i, item)
}
