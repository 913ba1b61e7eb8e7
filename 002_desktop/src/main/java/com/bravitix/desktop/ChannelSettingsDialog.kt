/*
 * A Compose desktop dialog that edits a session's per-channel settings and its custom channels.
 * Everything is copied out of the session once into remembered state lists. Checkboxes and fields
 * change only those lists, so Cancel or dismiss drops every edit. Save first checks each incoming
 * pattern as a regex and stops with a message before any write. It then builds a ChannelPrefs
 * snapshot, persists it and pushes the lists back into the session. SmallField is the shared
 * single-line input, tagged for UI tests.
 */
package com.bravitix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Checkbox
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravitix.client.ChannelDetector
import com.bravitix.client.ChannelPrefs
import com.bravitix.client.CustomChannel
import java.util.Collections

/**
 * The session's channels: each [ChannelRow] (shown, unread tracked, pops up, notifies, command
 * prefix, incoming pattern; a built-in's stock pattern prefilled) and the custom channels (added,
 * toggled, removed). Save keeps them with [ChannelPrefs.save] and the session's saveSettings.
 */
@Composable
internal fun ChannelSettingsDialog(view: SessionView, onDismiss: () -> Unit) {
    val s = view.session
    // Built once per dialog, since remember has no keys, in the stored channel order. Shown and
    // unread come from membership in the visible and tracked sets, and a missing prefix becomes
    // empty. The pattern is the saved override, else ChannelDetector's stock pattern, else empty.
    // A channel with no override therefore opens with its stock pattern filled in.
    val rows = remember {
        view.channelPrefs.run {
            order.map {
                ChannelRow(
                    it,
                    it in visible,
                    it in tracked,
                    commandPrefixes[it].orEmpty(),
                    incomingPatterns[it] ?: ChannelDetector.getPattern(it).orEmpty(),
                )
            }
        }.toMutableStateList()
    }
    // The copy is taken while holding the list's monitor, the same lock save holds when it
    // replaces the list's contents.
    val customs = remember { synchronized(s.customChannels) { s.customChannels.toMutableStateList() } }
    // Popup and notify are kept as lists of channel names rather than on ChannelRow; save turns
    // them back into sets.
    val popup = remember { s.popupChannels.toMutableStateList() }
    val notif = remember { s.notifChannels.toMutableStateList() }
    // Kept as raw text so half-typed or invalid input survives until save parses it.
    var fade by remember { mutableStateOf(s.popupFadeSeconds.toString()) }
    var newName by remember { mutableStateOf("") }
    var newPattern by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    // The name is trimmed but the pattern is not. An empty name is reported before a bad pattern.
    // A blank pattern is rejected even if CustomChannel would accept it.
    fun add() {
        val c = CustomChannel(name = newName.trim(), patternString = newPattern)
        error = when {
            c.name.isEmpty() -> "The channel needs a name"
            newPattern.isBlank() || !c.isValid() -> "Bad pattern: $newPattern"
            else -> null
        }
        // On error the inputs are left as typed so they can be corrected; on success error is
        // cleared to null.
        if (error != null) return
        customs.add(c)
        // The matching settings row uses the same "custom_" + name key that save uses for logs and
        // that Remove uses to find the row. It starts shown and tracked, with ChannelRow's
        // defaults for the rest.
        rows.add(ChannelRow("custom_${c.name}", visible = true, tracked = true))
        newName = ""
        newPattern = ""
    }

    fun save() {
        // Runs before anything is written, so a bad pattern leaves prefs and session untouched and
        // the dialog open. Only the first failing row is named.
        rows.firstOrNull { runCatching { Regex(it.incomingPattern) }.isFailure }?.let {
            error = "Bad pattern for ${it.displayName}"
            return
        }
        // Positional arguments: channel order, shown names, tracked names, command prefixes,
        // incoming pattern overrides.
        val snap = ChannelPrefs.Snapshot(
            rows.map { it.name },
            rows.filter { it.visible }.map { it.name }.toSet(),
            rows.filter { it.tracked }.map { it.name }.toSet(),
            rows.filter { it.commandPrefix.isNotBlank() }.associate { it.name to it.commandPrefix.trim() },
            // Only a changed pattern is kept: a stock one saved as an override would jump the stock
            // order.
            rows.filter {
                // If the field still holds exactly the stock pattern, the row is left out. If a
                // channel has no stock pattern, any non-blank text is kept.
                it.incomingPattern.isNotBlank() && it.incomingPattern != ChannelDetector.getPattern(it.name)
            }.associate { it.name to it.incomingPattern },
        )
        // Persisted first, then the same snapshot becomes the view's live prefs and the session's
        // pattern map.
        ChannelPrefs.save(s.charName, s.persistenceKeySuffix(), snap)
        view.channelPrefs = snap
        s.incomingPatterns = snap.incomingPatterns
        // The session keeps its own list object, with its contents swapped under the lock, instead
        // of receiving a new list.
        synchronized(s.customChannels) {
            s.customChannels.clear()
            s.customChannels.addAll(customs)
        }
        // The session logs only the channels it knows, so a new custom channel gets its log here.
        customs.forEach {
            // putIfAbsent keeps the log and seen count of a channel that already has them, so
            // re-saving loses no history.
            s.channelLogs.putIfAbsent("custom_${it.name}", Collections.synchronizedList(mutableListOf()))
            s.channelSeen.putIfAbsent("custom_${it.name}", 0)
        }
        // toMutableSet collapses any repeated names from the toggle lists.
        s.popupChannels = popup.toMutableSet()
        s.notifChannels = notif.toMutableSet()
        // "0" or "-3" becomes 1, while text that is not a number, such as "abc", keeps the current
        // value. Surrounding spaces are trimmed first.
        s.popupFadeSeconds = fade.trim().toIntOrNull()?.coerceAtLeast(1) ?: s.popupFadeSeconds
        // Called only after every session field above is set, then the dialog closes.
        s.saveSettings()
        onDismiss()
    }

    DraggableDialog(
        onDismissRequest = onDismiss,
        title = "Channels — ${view.displayName}",
        initialWidth = 900.dp,
        initialHeight = 640.dp,
    ) {
        Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            LazyColumn(Modifier.weight(1f)) {
                item {
                    Row {
                        listOf(
                            "Channel" to 110.dp,
                            "Shown" to 56.dp,
                            "Unread" to 56.dp,
                            "Popup" to 56.dp,
                            "Notify" to 56.dp,
                            "Prefix" to 90.dp,
                            "Incoming pattern" to 300.dp,
                        ).forEach { (t, w) ->
                            Text(t, color = CT.textDim, fontSize = 12.sp, modifier = Modifier.width(w))
                        }
                    }
                }
                // Each edit replaces rows[i] with a copy, so the state list sees a new element and
                // the row recomposes.
                itemsIndexed(rows) { i, r ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            r.displayName,
                            color = CT.textBright,
                            fontSize = 13.sp,
                            modifier = Modifier.width(110.dp),
                        )
                        Checkbox(
                            r.visible,
                            { rows[i] = r.copy(visible = it) },
                            Modifier.width(56.dp).testTag("visible:${r.name}"),
                        )
                        Checkbox(r.tracked, { rows[i] = r.copy(tracked = it) }, Modifier.width(56.dp))
                        // Toggling adds or removes this row's name in the popup list; notify below
                        // works the same way on its own list.
                        Checkbox(
                            r.name in popup,
                            { if (it) popup.add(r.name) else popup.remove(r.name) },
                            Modifier.width(56.dp).testTag("popup:${r.name}"),
                        )
                        Checkbox(
                            r.name in notif,
                            { if (it) notif.add(r.name) else notif.remove(r.name) },
                            Modifier.width(56.dp).testTag("notify:${r.name}"),
                        )
                        // Prefix and pattern edits only change the row; they are checked and
                        // cleaned up only in save.
                        SmallField(r.commandPrefix, 82.dp, "prefix:${r.name}") {
                            rows[i] = r.copy(commandPrefix = it)
                        }
                        Spacer(Modifier.width(8.dp))
                        SmallField(r.incomingPattern, 300.dp, "pattern:${r.name}") {
                            rows[i] = r.copy(incomingPattern = it)
                        }
                    }
                }
                item {
                    Text(
                        "Custom channels",
                        color = CT.warning,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(top = 10.dp),
                    )
                }
                // Toggling replaces the CustomChannel at index i with a copy, the same way rows
                // are edited.
                itemsIndexed(customs) { i, c ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(c.enabled, { customs[i] = c.copy(enabled = it) })
                        Text(
                            c.name,
                            color = CT.textBright,
                            fontSize = 13.sp,
                            modifier = Modifier.width(120.dp),
                        )
                        Text(
                            c.patternString,
                            color = CT.textDim,
                            fontSize = 13.sp,
                            modifier = Modifier.weight(1f),
                        )
                        // Drops the channel by index and its settings row by the "custom_" key add
                        // created.
                        TextButton(
                            onClick = {
                                customs.removeAt(i)
                                rows.removeAll { it.name == "custom_${c.name}" }
                            },
                        ) { Text("Remove", color = CT.danger) }
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("New custom channel: name ", color = CT.textDim, fontSize = 12.sp)
                SmallField(newName, 120.dp, "newName") { newName = it }
                Text("  pattern ", color = CT.textDim, fontSize = 12.sp)
                SmallField(newPattern, 260.dp, "newPattern") { newPattern = it }
                // Both buttons take references to the local functions, so they act on this
                // composition's state.
                TextButton(onClick = ::add, modifier = Modifier.testTag("addChannel")) {
                    Text("Add", color = CT.accent)
                }
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Popup fades after (s) ", color = CT.textDim, fontSize = 12.sp)
                SmallField(fade, 50.dp, "fade") { fade = it }
                Spacer(Modifier.width(12.dp))
                // Shows the last error from add or save; the weight pushes the buttons to the
                // right edge.
                Text(
                    error.orEmpty(),
                    color = CT.danger,
                    fontSize = 12.sp,
                    modifier = Modifier.weight(1f).testTag("channelError"),
                )
                TextButton(onClick = onDismiss) { Text("Cancel", color = CT.textPrimary) }
                Button(
                    onClick = ::save,
                    colors = ButtonDefaults.buttonColors(backgroundColor = CT.accent, contentColor = CT.bgDeep),
                    modifier = Modifier.testTag("saveChannels"),
                ) { Text("Save") }
            }
        }
    }
}

/**
 * A controlled single-line text field: it shows value and reports each edit through onChange, so
 * the caller must store the new text.
 */
@Composable
private fun SmallField(value: String, width: Dp, tag: String, onChange: (String) -> Unit) {
    BasicTextField(
        value,
        onChange,
        singleLine = true,
        textStyle = TextStyle(color = CT.textBright, fontSize = 13.sp),
        cursorBrush = SolidColor(CT.accent),
        modifier = Modifier.width(width).background(CT.bgInput)
            .border(CT.borderWidth, CT.accentDim, CT.inputShape).padding(4.dp).testTag(tag),
    )
}
