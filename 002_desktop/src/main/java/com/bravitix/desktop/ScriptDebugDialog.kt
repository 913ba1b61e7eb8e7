/*
 * Shows a live, filterable view of script debug events in a modal dialog, and separately echoes
 * those events into the active terminal. The dialog first copies the events ScriptDebug already
 * holds. It then adds a listener while it is on screen, and that listener appends each new event
 * to a Compose state list, which recomposes the view. The three switches each write the same value
 * to the local state, to the ScriptDebug flag and to Prefs. The set of active categories filters
 * the shown rows, the clipboard copy and the file export alike. InlineDebugNotes reads the inline
 * flag at each event, and categoryColor gives both the rows and the filter labels their colours.
 */
package com.bravitix.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.bravitix.client.Main
import com.bravitix.client.Prefs
import com.bravitix.client.ScriptDebug
import com.bravitix.client.ScriptDebug.Category
import com.bravitix.client.ScriptDebug.Event
import com.bravitix.client.SessionManager

import kotlinx.coroutines.launch

/**
 * Live window onto [ScriptDebug]. Tail of trigger / alias / timer / if /
 * variable-lookup events with category filters, debug toggles, and
 * Clear / Copy / Export actions. New events arrive via [ScriptDebug.addListener]
 * and trigger a recomposition through the [SnapshotStateList] we mirror them into.
 */
@Composable
fun ScriptDebugDialog(onDismiss: () -> Unit) {
    // The list is seeded once from ScriptDebug.snapshot(). Because remember has no keys, later
    // recompositions neither re-read the snapshot nor reset the list. Only the listener below and
    // the Clear button change it.
    val events         = remember { mutableStateListOf<Event>().apply { addAll(ScriptDebug.snapshot()) } }
    // Every category starts active. A filter button adds its category only when it is absent and
    // removes it only when present, so the list never holds duplicates.
    val activeCategories = remember { mutableStateListOf<Category>().apply { addAll(Category.values()) } }
    // These copies are read from ScriptDebug only when the dialog is first composed, and after
    // that only the switch handlers change them.
    var enabled        by remember { mutableStateOf(ScriptDebug.enabled) }
    var verbose        by remember { mutableStateOf(ScriptDebug.verboseTriggerTests) }
    var inline         by remember { mutableStateOf(ScriptDebug.inlineTerminal) }
    val listState      = rememberLazyListState()
    val scope          = rememberCoroutineScope()

    // Subscribe while the dialog is on screen; unsubscribe when it leaves.
    DisposableEffect(Unit) {
        val listener = object : ScriptDebug.Listener {
            override fun onEvent(e: Event) {
                // scrollToItem is a suspend function, so it needs a coroutine. Launching on the
                // composition's scope also moves both the append and the scroll off whatever
                // thread called onEvent.
                scope.launch {
                    // Append + autoscroll to bottom.
                    events.add(e)
                    listState.scrollToItem(events.size - 1)
                }
            }
        }
        // The Unit key registers the listener once per time the dialog enters composition.
        // onDispose removes that same instance, so ScriptDebug does not keep calling into state
        // that has left the screen.
        ScriptDebug.addListener(listener)
        onDispose { ScriptDebug.removeListener(listener) }
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties       = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            color  = CT.bgChrome,
            shape  = RoundedCornerShape(6.dp),
            border = BorderStroke(1.dp, CT.accentDim),
            modifier = Modifier.width(900.dp).height(640.dp),
        ) {
            Column(Modifier.fillMaxSize().padding(12.dp)) {
                // ── Header ───────────────────────────────────────────────
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Text("SCRIPT DEBUG", color = CT.accent,
                        fontFamily = FontFamily.Monospace, fontSize = 14.sp)
                    Spacer(Modifier.weight(1f))
                    // Local state drives the switch; the write to ScriptDebug makes the change
                    // take effect. Both must be set, since the dialog does not re-read the flags
                    // after it opens. The pref keeps it for the next start, which reads it.
                    DebugSwitch("Enabled", enabled) {
                        enabled = it
                        ScriptDebug.enabled = it
                        Prefs.get().putBoolean("script_debug_enabled", it)
                    }
                    Spacer(Modifier.width(12.dp))
                    DebugSwitch("Verbose triggers", verbose) {
                        verbose = it
                        ScriptDebug.verboseTriggerTests = it
                        Prefs.get().putBoolean("script_debug_verbose", it)
                    }
                    Spacer(Modifier.width(12.dp))
                    DebugSwitch("Inline in terminal", inline) {
                        inline = it
                        ScriptDebug.inlineTerminal = it
                        Prefs.get().putBoolean("script_debug_inline", it)
                    }
                }
                androidx.compose.material.Divider(
                    color = CT.accentDim, thickness = 1.dp,
                    modifier = Modifier.padding(vertical = 6.dp),
                )
                // ── Category filters ─────────────────────────────────────
                Row(verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp)) {
                    Text("Show:", color = CT.textBright, fontFamily = FontFamily.Monospace,
                        fontSize = 11.sp)
                    Spacer(Modifier.width(8.dp))
                    for (cat in Category.values()) {
                        // This is recomputed on every recomposition. Changing activeCategories
                        // therefore updates both the label colour and the filtered rows together.
                        val active = cat in activeCategories
                        androidx.compose.material.TextButton(
                            onClick = {
                                if (active) activeCategories.remove(cat) else activeCategories.add(cat)
                            },
                            modifier = Modifier.padding(end = 4.dp),
                        ) {
                            Text(cat.label,
                                color = if (active) categoryColor(cat) else CT.textBright.copy(alpha = 0.35f),
                                fontFamily = FontFamily.Monospace, fontSize = 10.sp)
                        }
                    }
                    Spacer(Modifier.weight(1f))
                    // This counts every mirrored event, including those hidden by the filters. It
                    // drops to zero only after Clear.
                    Text("${events.size} events",
                        color = CT.textBright.copy(alpha = 0.55f),
                        fontFamily = FontFamily.Monospace, fontSize = 10.sp)
                }

                // ── Event list ───────────────────────────────────────────
                Box(
                    Modifier.weight(1f).fillMaxWidth()
                        .background(Color(0xFF0A0A12))
                        .border(1.dp, CT.accentDim)
                ) {
                    // The filter is rebuilt on each recomposition of this box. For example, with
                    // only ALIAS and ERROR active, events of types ALIAS, TIMER and ERROR give two
                    // rows. With no active categories the list is simply empty.
                    val filtered = events.filter { it.category in activeCategories }
                    // The selection container lets the user select and copy text across several
                    // rows, not just within a single Text.
                    SelectionContainer {
                        LazyColumn(
                            state    = listState,
                            modifier = Modifier.fillMaxSize().padding(6.dp),
                        ) {
                            items(filtered) { ev ->
                                Text(ev.format(), color = categoryColor(ev.category),
                                    fontFamily = FontFamily.Monospace, fontSize = 11.sp)
                            }
                        }
                    }
                }

                Spacer(Modifier.height(8.dp))

                // ── Actions ──────────────────────────────────────────────
                val clipboard = LocalClipboardManager.current
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    // Clears the source and the mirrored list, so the shown rows and count go too.
                    androidx.compose.material.TextButton(onClick = { ScriptDebug.clear(); events.clear() }) {
                        Text("Clear", color = CT.textBright, fontFamily = FontFamily.Monospace, fontSize = 12.sp)
                    }
                    Spacer(Modifier.width(4.dp))
                    // This uses the same filter as the shown list and joins the rows with single
                    // newlines, with none at the end. If nothing passes the filter, an empty
                    // string goes to the clipboard.
                    androidx.compose.material.TextButton(onClick = {
                        val text = events.filter { it.category in activeCategories }
                            .joinToString("\n") { it.format() }
                        clipboard.setText(AnnotatedString(text))
                    }) {
                        Text("Copy filtered", color = CT.textBright, fontFamily = FontFamily.Monospace, fontSize = 12.sp)
                    }
                    Spacer(Modifier.width(4.dp))
                    androidx.compose.material.TextButton(onClick = {
                        val text = events.filter { it.category in activeCategories }
                            .joinToString("\n") { it.format() }
                        javax.swing.SwingUtilities.invokeLater {
                            val chooser = javax.swing.JFileChooser().apply {
                                dialogTitle = "Export script trace"
                                // The suggested name is script_trace_ followed by the local date
                                // as year, month and day, an underscore, then hours, minutes and
                                // seconds, and finally .txt.
                                selectedFile = java.io.File(
                                    "script_trace_" +
                                    java.text.SimpleDateFormat("yyyyMMdd_HHmmss")
                                        .format(java.util.Date()) + ".txt"
                                )
                            }
                            // Cancelling the chooser or closing it writes nothing.
                            if (chooser.showSaveDialog(null) == javax.swing.JFileChooser.APPROVE_OPTION) {
                                // writeText replaces any existing file at the chosen path. A
                                // failure is only written to the log, and the dialog shows
                                // nothing.
                                try { chooser.selectedFile.writeText(text, Charsets.UTF_8) }
                                catch (e: Exception) {
                                    com.bravitix.client.Log.get().log("ScriptDbgExport", "export failed: ${e.message}")
                                }
                            }
                        }
                    }) {
                        Text("Export .txt", color = CT.textBright, fontFamily = FontFamily.Monospace, fontSize = 12.sp)
                    }
                    Spacer(Modifier.weight(1f))
                    androidx.compose.material.TextButton(onClick = onDismiss) {
                        Text("Close", color = CT.textBright, fontFamily = FontFamily.Monospace, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

/** Installed at startup: while [ScriptDebug.inlineTerminal] is on, each event is a note in the active terminal. */
internal object InlineDebugNotes : ScriptDebug.Listener {
    /**
     * The flag is checked at each event rather than when the listener is installed, so the
     * dialog's switch takes effect at once. The two safe calls drop the note when there is no
     * active session or that session has no uiListener.
     */
    override fun onEvent(e: Event) {
        if (ScriptDebug.inlineTerminal) Main.get().post { SessionManager.activeSession?.uiListener?.onNoteReceived(e.format()) }
    }
}

/**
 * The switch keeps no state of its own. The caller passes checked and must store the value given
 * to onChange, or the switch will not move. The label is dimmed while the switch is off.
 */
@Composable
private fun DebugSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        androidx.compose.material.Switch(
            checked = checked, onCheckedChange = onChange,
            colors = androidx.compose.material.SwitchDefaults.colors(
                checkedThumbColor    = CT.accent,
                checkedTrackColor    = CT.accent.copy(alpha = 0.40f),
                uncheckedThumbColor  = CT.textBright.copy(alpha = 0.60f),
                uncheckedTrackColor  = CT.textBright.copy(alpha = 0.20f),
            ),
        )
        Spacer(Modifier.width(4.dp))
        Text(label, color = if (checked) CT.textBright else CT.textBright.copy(alpha = 0.55f),
            fontFamily = FontFamily.Monospace, fontSize = 11.sp)
    }
}

/**
 * The when has no else branch, so a new Category will not compile until it is given a colour here.
 * The same colour marks an event's rows and its active filter label.
 */
internal fun categoryColor(c: Category): Color = when (c) {
    Category.ALIAS         -> Color(0xFF66FFCC)
    Category.TRIGGER_FIRE  -> Color(0xFFFFCC44)
    Category.TRIGGER_TEST  -> Color(0xFF6699FF)
    Category.TIMER         -> Color(0xFFCC99FF)
    Category.IF_EVAL       -> Color(0xFFFF99CC)
    Category.VAR_LOOKUP    -> Color(0xFF99FFFF)
    Category.ERROR         -> Color(0xFFFF5555)
}
