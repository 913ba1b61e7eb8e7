/*
 * Lists the plugin folder's plugin files, both active ones and ones switched off by a trailing
 * .off, with reload, package import, the folder override and per-file actions. `reloadTick` is the
 * redraw signal: Reload, import and delete increment it, which re-runs the remembered file
 * listing. Rows for active files take their counts and errors from loadedPlugin, which looks first
 * among the session's Lua plugins and then among the script engine's .tt plugins. Deleting goes
 * through a dialog drawn whenever `pendingDelete` holds a file; that dialog deletes, reloads and
 * clears it.
 */
package com.bravitix.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.OutlinedTextField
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.bravitix.client.CmudImporter
import com.bravitix.client.GameSession
import com.bravitix.client.LuaPluginStore
import com.bravitix.client.Prefs
import java.io.File
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * The plugins tab: the plugin folder's .tt and .lua files with their counts and load errors, each
 * to disable, enable or delete (after a confirm); a CMUD package import into the folder; and the
 * plugin folder override that startup reads.
 */
@Composable
internal fun PluginsPanel(session: GameSession) {
    val dir = session.pluginDir
    // Its value keys the `files` remember below, so incrementing it is what re-lists the folder;
    // the number itself carries no meaning.
    val reloadTick = remember { mutableStateOf(0) }
    val pendingDelete = remember { mutableStateOf<File?>(null) }
    var message by remember { mutableStateOf("") }
    // Seeded once from Prefs; a missing value becomes an empty field.
    var override by remember { mutableStateOf(Prefs.get().getString("plugin_dir_override", "") ?: "") }
    // Recomputed only when reloadTick changes, so files added or removed outside this panel stay
    // unseen until an action here bumps it.
    val files = remember(reloadTick.value) {
        // The name must end in .tt or .lua, optionally followed by .off: "a.lua" and "b.tt.off"
        // pass, while "a.lua.bak" and "notes.txt" don't. A null folder, or a listing that fails,
        // gives an empty list through orEmpty.
        dir?.listFiles { f -> f.isFile && Regex("""\.(tt|lua)(\.off)?$""").containsMatchIn(f.name) }
            .orEmpty()
            .sortedBy { it.name }
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                dir?.path ?: "(plugin folder not set)",
                color = CT.textDim,
                fontSize = 11.sp,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = {
                dir?.let {
                    // Both kinds reload: the .tt plugins through loadPlugins and the Lua ones from
                    // the folder. Without a folder nothing reloads, but the tick still re-lists.
                    session.loadPlugins()
                    session.reloadLuaPlugins(it)
                }
                reloadTick.value++
            }) { Text("Reload", color = CT.accent) }
            TextButton(onClick = {
                val chooser = JFileChooser().apply {
                    dialogTitle = "Import package"
                    fileFilter = FileNameExtensionFilter("CMUD package (.pkg)", "pkg")
                }
                if (dir != null && chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                    // Reached only with a folder and an approved file; the && skips the chooser
                    // entirely when dir is null.
                    message = importPackage(session, dir, chooser.selectedFile)
                    reloadTick.value++
                }
            }) { Text("Import package…", color = CT.accent) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                override,
                { override = it },
                Modifier.weight(1f),
                label = { Text("Plugin folder override (used from the next start)") },
                singleLine = true,
            )
            // The value is stored trimmed, even when blank. session.pluginDir is not changed, so
            // the folder shown above stays the same in this run.
            TextButton(onClick = {
                Prefs.get().putString("plugin_dir_override", override.trim())
                message = "Plugin folder override saved"
            }) { Text("Save", color = CT.accent) }
        }
        if (message.isNotEmpty()) {
            Text(message, color = CT.warning, fontSize = 12.sp, modifier = Modifier.testTag("pluginMessage"))
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            items(
                files.size,
                PluginItemKey({ (it as File).name }, files),
                PluginItemContentType(PluginItemDefaultContentType, files),
            ) { i ->
                val f = files[i]
                // A name ending in .off is a switched-off file with its own row; every other
                // listed file gets a card with Disable and delete buttons.
                if (f.name.endsWith(".off")) PluginRow(dir, f, session, reloadTick, pendingDelete)()
                else Row(verticalAlignment = Alignment.CenterVertically) {
                    // Never null: a file the session doesn't know still gets a card, with zero
                    // counts and a "not loaded" note.
                    val p = loadedPlugin(session, f)
                    Box(Modifier.weight(1f)) { LuaPluginCard(p) }
                    TextButton(
                        onClick = DisablePluginAction(dir, p, session, reloadTick),
                        Modifier.testTag("disable:${f.name}"),
                    ) { Text("Disable", color = CT.accent) }
                    TextButton(onClick = RequestPluginDelete(dir, p, pendingDelete)) {
                        Text("🗑", color = CT.danger)
                    }
                }
            }
        }
    }
    // Drawn outside the column whenever a file is pending; dismissing or pressing Cancel only
    // clears it and leaves the file alone.
    pendingDelete.value?.let { f ->
        Dialog(onDismissRequest = { pendingDelete.value = null }) {
            Surface(shape = CT.dialogShape, color = CT.bgChrome, modifier = Modifier.width(320.dp)) {
                Column(Modifier.padding(16.dp)) {
                    Text("Delete ${f.name}?", color = CT.warning, fontSize = 14.sp)
                    Row(Modifier.fillMaxWidth(), Arrangement.End) {
                        TextButton(onClick = { pendingDelete.value = null }) {
                            Text("Cancel", color = CT.textPrimary)
                        }
                        // The file is deleted first so the reloads see the folder without it.
                        // Clearing pendingDelete then closes this dialog, and the tick bump
                        // re-lists the folder.
                        Button(
                            onClick = {
                                f.delete()
                                session.loadPlugins()
                                dir?.let { session.reloadLuaPlugins(it) }
                                pendingDelete.value = null
                                reloadTick.value++
                            },
                            colors = ButtonDefaults.buttonColors(
                                backgroundColor = CT.danger,
                                contentColor = CT.bgDeep,
                            ),
                        ) { Text("Delete") }
                    }
                }
            }
        }
    }
}

/** A file's load result: Lua's own, or a .tt plugin's counts and parse errors in the same shape. */
private fun loadedPlugin(session: GameSession, f: File): LuaPluginStore.LoadedPlugin =
    session.luaPlugins.firstOrNull { it.fileName == f.name }
        ?: session.scriptEngine.plugins.firstOrNull {
            // The fallback pairs a .tt file with the engine plugin named after the file minus its
            // extension, e.g. "combat.tt" with "combat". A .lua file never matches here, so an
            // unloaded one falls through to the "not loaded" result.
            f.name.endsWith(".tt") && it.name == f.nameWithoutExtension
        }?.let {
            // Counts come from the engine plugin's lists; its errors are joined with newlines, and
            // an empty result becomes null rather than an empty string.
            LuaPluginStore.LoadedPlugin(
                f.name,
                it.triggers.size,
                it.aliases.size,
                it.timers.size,
                it.errors.joinToString("\n").ifEmpty { null },
            )
        }
        ?: LuaPluginStore.LoadedPlugin(f.name, 0, 0, 0, "not loaded — Reload")

/** Imports a CMUD package into [dir] as a Lua plugin, reloads the Lua plugins and sums it up. */
internal fun importPackage(session: GameSession, dir: File, pkg: File): String {
    // The whole package is read into memory and handed over with the target folder and the
    // package's own path.
    val r = CmudImporter.importPkg(pkg.readBytes(), dir, pkg.path)
    // Only the Lua plugins reload here; re-listing is left to the caller, which bumps reloadTick.
    session.reloadLuaPlugins(dir)
    // The summary has one line of totals, e.g. "x.pkg: 12 imported, 1 flagged", then each error,
    // then one line per flagged entity: its type, its name, a colon and its warnings joined by ";
    // ".
    return (listOf("${pkg.name}: ${r.totalEntities} imported, ${r.flaggedEntities.size} flagged") + r.errors +
        r.flaggedEntities.map { "${it.type} ${it.name}: ${it.warnings.joinToString("; ")}" }).joinToString("\n")
}
