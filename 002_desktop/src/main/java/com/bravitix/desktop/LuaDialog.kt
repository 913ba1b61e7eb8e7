/*
 * Shows a modal Compose dialog listing the Lua plugins a GameSession has loaded. Each plugin gets
 * a card with its file name, its trigger, alias and timer counts, and any load error. The list is
 * a snapshot copied from session.luaPlugins and is re-read only when the reload counter or the
 * session changes. For that reason, Reload all must both ask the session to reload from its plugin
 * directory and bump the counter. With no plugins, the dialog shows a short reference of the mud.*
 * script API instead of the list.
 */
package com.bravitix.desktop

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Button
import androidx.compose.material.Divider
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.bravitix.client.GameSession
import com.bravitix.client.LuaPluginStore

import java.awt.Desktop
import java.io.File

@Composable
fun LuaDialog(session: GameSession, onDismiss: () -> Unit) {
    // Counter used only as a remember key: incrementing it is what makes the plugin snapshot below
    // be taken again.
    var reloadTick by remember { mutableStateOf(0) }
    // toList copies the session's plugins into a fixed list. Compose recomputes it only when
    // reloadTick or session changes, so a reload without bumping the tick would leave the old list
    // on screen.
    val plugins = remember(reloadTick, session) { session.luaPlugins.toList() }
    val pluginDir = session.pluginDir

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.size(720.dp, 560.dp).border(CT.borderWidth, CT.accentDim, CT.dialogShape),
            shape = CT.dialogShape,
            color = CT.bgChrome,
        ) {
            Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                // Header
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Weight 1 gives this column all the leftover width, which pushes the Close
                    // button to the right edge.
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Lua — .lua scripts", color = CT.warning, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text(
                            pluginDir?.absolutePath ?: "(plugin directory not set)",
                            color = CT.textDim,
                            fontSize = 10.sp,
                        )
                    }
                    TextButton(onClick = onDismiss) { Text("Close", color = CT.accent) }
                }

                Spacer(Modifier.height(8.dp))
                Divider(color = CT.accentDim, thickness = 1.dp)
                Spacer(Modifier.height(8.dp))

                // Buttons
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // If pluginDir is null, no reload is requested, but the tick still increments,
                    // so the dialog just re-reads the session's current plugin list.
                    Button(
                        onClick = {
                            pluginDir?.let { session.reloadLuaPlugins(it) }
                            reloadTick++
                        },
                        colors = ButtonDefaults.buttonColors(backgroundColor = CT.accent, contentColor = CT.bgDeep),
                    ) { Text("Reload all", fontSize = 12.sp) }

                    Spacer(Modifier.width(8.dp))

                    // The folder button is hidden when the session has no plugin directory, since
                    // there is nothing to open.
                    if (pluginDir != null) {
                        TextButton(onClick = { openInFileManagerLua(pluginDir) }) {
                            Text("Open folder…", color = CT.accent, fontSize = 12.sp)
                        }
                    }

                    // The weighted spacer takes the free space so the loaded count sits at the
                    // right end of the row.
                    Spacer(Modifier.weight(1f))
                    // The plural suffix is dropped only for exactly one, for example 1 gives "1
                    // file loaded" while 0 gives "0 files loaded".
                    Text(
                        "${plugins.size} file${if (plugins.size == 1) "" else "s"} loaded",
                        color = CT.textDim,
                        fontSize = 11.sp,
                    )
                }

                Spacer(Modifier.height(12.dp))

                if (plugins.isEmpty()) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("No .lua files found.", color = CT.textDim, fontSize = 13.sp)
                            Spacer(Modifier.height(6.dp))
                            Text("Drop Lua scripts into the plugin folder and click Reload all.", color = CT.textDim, fontSize = 11.sp)
                            Spacer(Modifier.height(12.dp))
                            Text("API: mud.send(cmd) · mud.note(text) · mud.msdp(key)", color = CT.textDim, fontSize = 10.sp)
                            Text("     mud.vars.k = v · mud.trigger(pattern, fn)", color = CT.textDim, fontSize = 10.sp)
                            Text("     mud.alias(name, fn) · mud.timer / mud.tick(secs, fn)", color = CT.textDim, fontSize = 10.sp)
                        }
                    }
                } else {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Items are keyed by file name, and LazyColumn requires keys to be unique
                        // within the list, so each fileName is expected to occur once.
                        items(plugins, key = { it.fileName }) { plugin ->
                            LuaPluginCard(plugin)
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun LuaPluginCard(plugin: LuaPluginStore.LoadedPlugin) {
    Surface(
        modifier = Modifier.fillMaxWidth().border(1.dp, CT.accentDim, RoundedCornerShape(6.dp)),
        shape = RoundedCornerShape(6.dp),
        color = CT.bgRaised,
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(plugin.fileName, color = CT.accent, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // Only a short badge goes in the header; the full error text is shown under the
                // counts further down.
                if (plugin.error != null) {
                    Text("error", color = CT.warning, fontSize = 10.sp)
                }
            }
            Spacer(Modifier.height(4.dp))
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                LuaCountChip("triggers", plugin.triggers)
                LuaCountChip("aliases", plugin.aliases)
                LuaCountChip("timers", plugin.timers)
            }
            // The spacer and message appear only when an error string exists, so cards for plugins
            // that loaded cleanly stay compact.
            plugin.error?.let { err ->
                Spacer(Modifier.height(6.dp))
                Text(
                    err,
                    color = CT.warning,
                    fontSize = 10.sp,
                    modifier = Modifier.padding(start = 4.dp),
                )
            }
        }
    }
}

@Composable
private fun LuaCountChip(label: String, count: Int) {
    // Zero counts are dimmed so nonzero ones stand out; for example, 0 timers shows "0 timers" in
    // textDim, while 3 triggers shows "3 triggers" in accent.
    val color = if (count > 0) CT.accent else CT.textDim
    Text("$count $label", color = color, fontSize = 10.sp, modifier = Modifier.padding(end = 12.dp))
}

/**
 * Opens the plugin directory with the platform's desktop handler, creating the directory first so
 * a fresh install still opens something.
 */
private fun openInFileManagerLua(dir: File) {
    // Any failure, such as Desktop being unsupported (getDesktop throws
    // UnsupportedOperationException) or mkdirs failing so that open throws, is caught, and the
    // click then does nothing visible.
    try {
        if (!dir.exists()) dir.mkdirs()
        Desktop.getDesktop().open(dir)
    } catch (e: Throwable) { /* best-effort */ }
}
