/*
 * Shows a modal that signs a user in to a remote profile and then uploads or downloads chosen
 * settings categories and plugin script files. A string state, `screen`, picks which of four
 * panels renders: "login", "hub", "push" or "pull". The state objects created in ProfileSyncDialog
 * are passed down and changed both by click handlers and by background threads. Each network
 * action sets busy, which disables every actionBtn, runs on a named Thread, and finishes by
 * writing a status message and clearing busy. Pulling has two stages: the hub fetches the slot
 * list and the parsed prefs envelope, then the pull panel writes the selected parts locally and
 * reloads the active session.
 */
package com.bravitix.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Checkbox
import androidx.compose.material.CheckboxDefaults
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.bravitix.client.GameSession
import com.bravitix.client.Main
import com.bravitix.client.PluginStore
import com.bravitix.client.Prefs
import com.bravitix.client.ProfileSync
import com.bravitix.client.SessionManager
import com.bravitix.client.SyncEnvelope

/**
 * Profile sign-in plus per-category opt-in upload/download of settings and
 * plugin files; nothing moves without an explicit push/pull selection here.
 */
@Composable
fun ProfileSyncDialog(onDismiss: () -> Unit, onApplied: (GameSession) -> Unit) {
    // Opens straight on the hub when WebSync already reports a login; otherwise the user must sign
    // in first.
    val screen = remember { mutableStateOf(if (WebSync.isLoggedIn()) "hub" else "login") }
    val status = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // These three are filled by the hub's pull handler just before it switches to "pull", and are
    // read there. They live at dialog level, so they survive panel switches.
    val pullParsed = remember { mutableStateOf<SyncEnvelope.Parsed?>(null) }
    val pullPluginSlots = remember { mutableStateOf<List<String>>(emptyList()) }
    val pullMeta = remember { mutableStateOf("") }

    // Turning off the platform default width lets the fixed 460.dp width on the Surface take
    // effect.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.width(460.dp),
            shape = CT.dialogShape,
            color = CT.bgChrome,
        ) {
            profileSyncContent(screen, status, busy, pullParsed, pullPluginSlots, pullMeta, onApplied)
        }
    }
}

/**
 * Formats the current time in UTC to the second, with a literal trailing Z. A new SimpleDateFormat
 * is built on each call because that class is not thread-safe and this runs on worker threads.
 */
private fun isoNow(): String {
    val fmt = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US)
    fmt.timeZone = java.util.TimeZone.getTimeZone("UTC")
    return fmt.format(java.util.Date())
}

/**
 * Maps a remote plugin name to a file placed directly inside dir, or returns null. Both paths are
 * canonicalised first, so ".." and symlinks are resolved before the parent check. For example,
 * "a.lua" gives base/a.lua and is accepted, while "../a.lua" or "sub/a.lua" resolve to another
 * parent and are rejected.
 */
private fun pluginTarget(dir: java.io.File, name: String): java.io.File? {
    val base = dir.canonicalFile
    val f = java.io.File(base, name).canonicalFile
    return if (name.isNotEmpty() && f.parentFile == base) f else null
}

/**
 * Common exit when the token is missing or the server reports it expired. It drops the stored
 * credentials, returns to the login panel and clears busy so the buttons work again. Callers
 * return right after calling it.
 */
private fun loggedOut(screen: MutableState<String>, status: MutableState<String>, busy: MutableState<Boolean>) {
    WebSync.clear()
    screen.value = "login"
    status.value = "Session expired — please log in again."
    busy.value = false
}

@Composable
private fun actionBtn(
    busy: MutableState<Boolean>,
    label: String,
    filled: Boolean = false,
    enabled: Boolean = true,
    color: Color = CT.accent,
    onClick: () -> Unit,
) {
    // The click is disabled while busy is set, so this dialog starts at most one background job at
    // a time. The enabled flag lets a caller also disable a single button.
    Surface(
        modifier = Modifier.fillMaxWidth().height(34.dp).padding(horizontal = 0.dp, vertical = 1.dp)
            .clickable(enabled = enabled && !busy.value, onClick = onClick),
        shape = CT.buttonShape,
        color = if (filled) CT.accent else CT.bgRaised,
    ) {
        Box(contentAlignment = Alignment.Center) {
            // Filled buttons invert their colours, so the color parameter only affects unfilled
            // buttons.
            Text(label, color = if (filled) CT.bgDeep else color, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        }
    }
}

@Composable
private fun checkRow(label: String, state: MutableState<Boolean>) {
    // The checkbox writes straight into the caller's state, so the caller reads the selection from
    // that same MutableState.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(
            checked = state.value, onCheckedChange = { state.value = it },
            colors = CheckboxDefaults.colors(checkedColor = CT.accent, uncheckedColor = CT.textMuted),
        )
        Text(label, color = CT.textBright, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
    }
}

/**
 * Runs on a worker thread. It lists the remote slots once, uploads the settings envelope and then
 * each plugin file, and collects one message line per outcome in sb. On an early logged-out
 * return, status keeps the text set by loggedOut instead of sb.
 */
private fun pushSelected(
    cats: Set<SyncEnvelope.Category>,
    pluginsCheck: MutableState<Boolean>,
    screen: MutableState<String>,
    status: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // No stored token means the session is already gone, so nothing is sent.
    val tok = WebSync.token() ?: run { loggedOut(screen, status, busy); return }
    val sb = StringBuilder()
    try {
        // Fetch each slot's remote sha256 once, so unchanged content skips the PUT.
        val list = ProfileSync.list(tok)
        if (list.loggedOut) {
            loggedOut(screen, status, busy); return
        }
        // Maps slot name to remote hash; if a slot name appears twice in the array, the later
        // entry wins.
        val remoteSha = linkedMapOf<String, String>()
        list.json?.optJSONArray("slots")?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                remoteSha[o.optString("slot")] = o.optString("sha256")
            }
        }

        if (cats.isNotEmpty()) {
            // The envelope holds only the chosen categories, taken from all stored prefs and
            // tagged with "desktop", the client version and the current time.
            val blob = SyncEnvelope.build(
                Prefs.get().all(), cats, "desktop", WebSync.clientVersion(), isoNow(),
            )
            // The upload is skipped when the remote prefs.json hash equals the hash of the blob
            // just built.
            if (remoteSha["prefs.json"] == ProfileSync.sha256Hex(blob)) {
                sb.append("Settings: already in sync.\n")
            } else {
                val r = ProfileSync.putSlot(tok, "prefs.json", blob)
                if (r.loggedOut) {
                    loggedOut(screen, status, busy); return
                }
                sb.append(if (r.ok) "Settings: pushed (${blob.length} bytes).\n" else "Settings: FAILED — ${r.error}\n")
            }
        }

        if (pluginsCheck.value) {
            // Uses the active session's plugin directory, or the default one. If both are null,
            // the file list is empty and the summary reads "0 pushed, 0 already in sync".
            val dir = SessionManager.activeSession?.pluginDir ?: SessionManager.defaultPluginDir
            // Extensions match case-insensitively, and sorting by name gives a stable upload and
            // message order.
            val files = dir?.listFiles { _, n ->
                n.endsWith(".lua", true) || n.endsWith(".tt", true)
            }.orEmpty().sortedBy { it.name }
            var pushed = 0
            var skipped = 0
            for (f in files) {
                // Files over 1,900,000 bytes get their own note and are counted in neither pushed
                // nor skipped.
                if (f.length() > 1_900_000) {
                    sb.append("Plugin ${f.name}: too big, skipped.\n"); continue
                }
                val content = f.readText(Charsets.UTF_8)
                val slot = ProfileSync.slotNameForPlugin(f.name)
                // skipped counts only unchanged files. Failed uploads are listed by name and are
                // not counted in either total.
                if (remoteSha[slot] == ProfileSync.sha256Hex(content)) {
                    skipped++; continue
                }
                val r = ProfileSync.putSlot(tok, slot, content)
                if (r.loggedOut) {
                    loggedOut(screen, status, busy); return
                }
                if (r.ok) pushed++ else sb.append("Plugin ${f.name}: FAILED — ${r.error}\n")
            }
            sb.append("Plugins: $pushed pushed, $skipped already in sync.\n")
        }
    } catch (t: Throwable) {
        sb.append("Error: ${t.message}")
    }
    // trim removes the trailing newline left by the last appended line.
    status.value = sb.toString().trim()
    busy.value = false
}

/**
 * Runs on a worker thread. It applies the chosen categories from the envelope parsed earlier,
 * downloads and writes every listed plugin slot, then reloads the active session and passes it to
 * onApplied.
 */
private fun applySelected(
    parsed: SyncEnvelope.Parsed?,
    cats: Set<SyncEnvelope.Category>,
    pluginsCheck: MutableState<Boolean>,
    pullPluginSlots: MutableState<List<String>>,
    screen: MutableState<String>,
    status: MutableState<String>,
    busy: MutableState<Boolean>,
    onApplied: (GameSession) -> Unit,
) {
    val tok = WebSync.token() ?: run { loggedOut(screen, status, busy); return }
    val sb = StringBuilder()
    try {
        if (parsed != null && cats.isNotEmpty()) {
            SyncEnvelope.apply(parsed, cats, Prefs.get())
            (Prefs.get() as? FileKeyValueStore)?.flush()
            // Counts the envelope's keys for the chosen categories, with absent categories
            // counting 0. For example, categories with 5 and 3 keys report "8 keys".
            val total = cats.sumOf { parsed.categories[it]?.size ?: 0 }
            sb.append("Settings applied ($total keys).\n")
        }
        if (pluginsCheck.value) {
            val dir = SessionManager.activeSession?.pluginDir ?: SessionManager.defaultPluginDir
            // Creates the plugin directory if needed before any file is written into it.
            dir?.let { PluginStore.ensureDirectory(it) }
            var n = 0
            // When the plugin box is ticked, every listed slot is fetched; there is no per-file
            // choice.
            for (slot in pullPluginSlots.value) {
                val r = ProfileSync.getSlot(tok, slot)
                if (r.loggedOut) {
                    loggedOut(screen, status, busy); return
                }
                val content = if (r.ok) r.json?.optString("content") else null
                // Strips the "plugin." prefix to get the file name, so "plugin.map.lua" becomes
                // "map.lua". pluginTarget returns null for names that leave dir.
                val target = dir?.let { pluginTarget(it, slot.removePrefix("plugin.")) }
                // A slot whose fetch failed, that has no content, or whose name was rejected is
                // passed over without a message; n counts only files actually written.
                if (content != null && target != null) {
                    target.writeText(content, Charsets.UTF_8)
                    n++
                }
            }
            sb.append("Plugins: $n written.\n")
        }
        // Reload the active session's scripts, settings, plugins and theme.
        val s = SessionManager.activeSession
        if (s != null) {
            // A failure in any reload step is discarded here, so the theme reload and onApplied
            // still run.
            try {
                // Both loads run once per session; clearing their flags makes them read the pull.
                s.scriptsLoaded = false
                s.settingsLoaded = false
                s.loadScripts()
                s.loadSettings()
                s.pluginDir?.let { s.reloadLuaPlugins(it) }
            } catch (_: Throwable) {}
            ThemeStore.loadFor(s)
            // onApplied is posted through Main.get() instead of being called on this worker
            // thread.
            Main.get().post { onApplied(s) }
        }
    } catch (t: Throwable) {
        sb.append("Error: ${t.message}")
    }
    status.value = sb.toString().trim()
    busy.value = false
}

/**
 * Draws the header, the panel chosen by screen, and the status line. State remembered inside a
 * when-branch is dropped when that branch leaves composition. As a result, the login fields and
 * the push checkboxes go back to their defaults whenever their panel is shown again.
 */
@Composable
private fun profileSyncContent(
    screen: MutableState<String>,
    status: MutableState<String>,
    busy: MutableState<Boolean>,
    pullParsed: MutableState<SyncEnvelope.Parsed?>,
    pullPluginSlots: MutableState<List<String>>,
    pullMeta: MutableState<String>,
    onApplied: (GameSession) -> Unit,
) {
    Column(modifier = Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
        Text("Profile sync", color = CT.accent, fontSize = 15.sp,
            fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))

        when (screen.value) {
            "login" -> {
                val user = remember { mutableStateOf("") }
                val pass = remember { mutableStateOf("") }
                Text(
                    "Sign in with your sync.example account to back up and sync scripts, " +
                        "channels, themes and settings.",
                    color = CT.textDim, fontSize = 11.sp, fontFamily = FontFamily.Monospace,
                )
                Spacer(Modifier.height(8.dp))
                val tfColors = TextFieldDefaults.textFieldColors(
                    textColor = CT.textBright, backgroundColor = CT.bgInput,
                    cursorColor = CT.accent, focusedIndicatorColor = CT.accent,
                    unfocusedIndicatorColor = CT.accentDim,
                )
                TextField(value = user.value, onValueChange = { user.value = it },
                    modifier = Modifier.fillMaxWidth(), placeholder = { Text("Username") },
                    singleLine = true, colors = tfColors)
                Spacer(Modifier.height(6.dp))
                TextField(value = pass.value, onValueChange = { pass.value = it },
                    modifier = Modifier.fillMaxWidth(), placeholder = { Text("Password") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true, colors = tfColors)
                Spacer(Modifier.height(8.dp))
                actionBtn(busy, "Sign in", filled = true) {
                    // Blank fields are rejected on the UI thread before any thread starts.
                    if (user.value.isBlank() || pass.value.isBlank()) {
                        status.value = "Enter your username and password."
                        return@actionBtn
                    }
                    busy.value = true
                    status.value = "Signing in…"
                    // The username is trimmed but the password is sent as typed.
                    Thread({
                        val r = ProfileSync.login(
                            user.value.trim(), pass.value, WebSync.deviceName(),
                            "desktop", WebSync.clientVersion(),
                        )
                        // A token counts only if it is exactly 64 characters. Any other reply is
                        // treated as a failed login, showing r.error or a generic message.
                        val tok = r.json?.optString("token")?.takeIf { it.length == 64 }
                        if (r.ok && tok != null) {
                            WebSync.setToken(tok)
                            // Shows the username returned by the server, or the typed name when
                            // the server sends none or a blank one.
                            WebSync.username = r.json?.optString("username")?.takeIf { it.isNotBlank() }
                                ?: user.value.trim()
                            status.value = ""
                            screen.value = "hub"
                        } else {
                            status.value = r.error ?: "Login failed."
                        }
                        busy.value = false
                    }, "websync-login").start()
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    "No account? Register at sync.example/register.aspx",
                    color = CT.textMuted, fontSize = 10.sp, fontFamily = FontFamily.Monospace,
                )
            }

            "hub" -> {
                Text("Logged in as ${WebSync.username ?: "?"}",
                    color = CT.textBright, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
                Text("Nothing syncs without you pressing Push or Pull.",
                    color = CT.textDim, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                Spacer(Modifier.height(10.dp))
                actionBtn(busy, "⬆ Push to profile…", filled = true) {
                    status.value = ""
                    screen.value = "push"
                }
                Spacer(Modifier.height(4.dp))
                actionBtn(busy, "⬇ Pull from profile…", filled = true) {
                    // Lists the remote slots, takes the device and time metadata from prefs.json,
                    // and collects the "plugin." slots. It then downloads and parses prefs.json
                    // and opens the pull panel.
                    status.value = "Fetching profile…"
                    busy.value = true
                    Thread({
                        val tok = WebSync.token() ?: run {
                            loggedOut(screen, status, busy); return@Thread
                        }
                        val list = ProfileSync.list(tok)
                        if (list.loggedOut) {
                            loggedOut(screen, status, busy); return@Thread
                        }
                        // A failure that is not a logout leaves the user on the hub with an error
                        // message.
                        if (!list.ok) {
                            status.value = list.error ?: "Couldn't reach the profile."
                            busy.value = false
                            return@Thread
                        }
                        val plugins = mutableListOf<String>()
                        var metaSrc = ""
                        var hasPrefs = false
                        list.json?.optJSONArray("slots")?.let { arr ->
                            for (i in 0 until arr.length()) {
                                val o = arr.optJSONObject(i) ?: continue
                                val slot = o.optString("slot")
                                if (slot == "prefs.json") {
                                    hasPrefs = true
                                    // Only the prefs.json slot supplies the "From … at …" line; a
                                    // missing device name or time shows as "?".
                                    metaSrc = "From \"${o.optString("deviceName", "?")}\" " +
                                        "at ${o.optString("updatedAt", "?")}"
                                } else if (slot.startsWith("plugin.")) {
                                    plugins.add(slot)
                                }
                            }
                        }
                        var parsedNow: SyncEnvelope.Parsed? = null
                        if (hasPrefs) {
                            val r = ProfileSync.getSlot(tok, "prefs.json")
                            if (r.loggedOut) {
                                loggedOut(screen, status, busy); return@Thread
                            }
                            // If the fetch fails, parsedNow stays null. When plugin slots exist,
                            // the pull panel still opens and offers only the plugin checkbox.
                            if (r.ok) {
                                parsedNow = r.json?.optString("content")
                                    ?.let { SyncEnvelope.parse(it) }
                            }
                        }
                        // With neither usable settings nor plugins there is nothing to choose, so
                        // the user stays on the hub.
                        if (parsedNow == null && plugins.isEmpty()) {
                            status.value = "Your profile has no synced data yet — push from a device first."
                            busy.value = false
                            return@Thread
                        }
                        // All three values are set before screen changes so the pull panel
                        // composes with the fresh data.
                        pullParsed.value = parsedNow
                        pullPluginSlots.value = plugins
                        pullMeta.value = metaSrc
                        status.value = ""
                        busy.value = false
                        screen.value = "pull"
                    }, "websync-pull-list").start()
                }
                Spacer(Modifier.height(10.dp))
                // The stored token is replaced only by a 64-character token from a successful
                // reply. An expired session is detected only on the failure path.
                actionBtn(busy, "♻ Rotate token (new secret, old one dies)") {
                    busy.value = true
                    status.value = "Rotating…"
                    Thread({
                        val tok = WebSync.token() ?: run {
                            loggedOut(screen, status, busy); return@Thread
                        }
                        val r = ProfileSync.rotate(tok)
                        val fresh = r.json?.optString("token")?.takeIf { it.length == 64 }
                        if (r.ok && fresh != null) {
                            WebSync.setToken(fresh)
                            status.value = "Token rotated."
                        } else {
                            if (r.loggedOut) {
                                loggedOut(screen, status, busy); return@Thread
                            }
                            status.value = r.error ?: "Rotate failed."
                        }
                        busy.value = false
                    }, "websync-rotate").start()
                }
                Spacer(Modifier.height(4.dp))
                actionBtn(busy, "Log out", color = CT.danger) {
                    busy.value = true
                    Thread({
                        // The server logout is tried only when a token exists; the local
                        // credentials are cleared either way.
                        WebSync.token()?.let { ProfileSync.logout(it) }
                        WebSync.clear()
                        status.value = "Logged out."
                        busy.value = false
                        screen.value = "login"
                    }, "websync-logout").start()
                }
            }

            "push" -> {
                Text("Choose what to upload:", color = CT.textDim,
                    fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                // One checkbox state per category, starting from its defaultOn; plugin files start
                // ticked.
                val checks = remember {
                    SyncEnvelope.Category.entries.associateWith {
                        mutableStateOf(it.defaultOn)
                    }
                }
                val pluginsCheck = remember { mutableStateOf(true) }
                SyncEnvelope.Category.entries.forEach { cat ->
                    checkRow(cat.label, checks.getValue(cat))
                }
                checkRow("Plugin files (.lua / .tt)", pluginsCheck)
                Spacer(Modifier.height(8.dp))
                actionBtn(busy, "⬆ Push now", filled = true) {
                    // The category selection is copied on the UI thread before the thread starts,
                    // while pluginsCheck is passed as state and read by the worker.
                    val selected = checks.filterValues { it.value }.keys
                    if (selected.isEmpty() && !pluginsCheck.value) {
                        status.value = "Nothing selected."
                        return@actionBtn
                    }
                    busy.value = true
                    status.value = "Pushing…"
                    Thread({
                        pushSelected(selected, pluginsCheck, screen, status, busy)
                    }, "websync-push").start()
                }
                Spacer(Modifier.height(4.dp))
                actionBtn(busy, "← Back") {
                    status.value = ""; screen.value = "hub"
                }
            }

            "pull" -> {
                if (pullMeta.value.isNotBlank()) {
                    Text(pullMeta.value, color = CT.textDim, fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace)
                }
                // Shown in the warning colour because applying overwrites local settings and
                // plugin files.
                Text("Pulling REPLACES this device's copies of whatever you select.",
                    color = CT.warning, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                Spacer(Modifier.height(6.dp))
                val parsed = pullParsed.value
                // Keyed on parsed, so a new pull result resets the boxes. Only categories present
                // in the downloaded envelope are offered, each starting from its defaultOn.
                val checks = remember(parsed) {
                    parsed?.categories?.keys?.associateWith { mutableStateOf(it.defaultOn) }
                        ?: emptyMap()
                }
                val pluginSlots = pullPluginSlots.value
                // Starts ticked only when there are plugin slots. With none, the row is hidden and
                // stays false, so a profile with no categories either gives "Nothing selected".
                val pluginsCheck = remember(pluginSlots) { mutableStateOf(pluginSlots.isNotEmpty()) }
                parsed?.categories?.forEach { (cat, keys) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // checks was built from these same category keys, so every cat here has an
                        // entry.
                        val st = checks.getValue(cat)
                        Checkbox(checked = st.value, onCheckedChange = { st.value = it },
                            colors = CheckboxDefaults.colors(
                                checkedColor = CT.accent, uncheckedColor = CT.textMuted))
                        Text("${cat.label}  (${keys.size})", color = CT.textBright,
                            fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                    }
                }
                if (pluginSlots.isNotEmpty()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = pluginsCheck.value, onCheckedChange = { pluginsCheck.value = it },
                            colors = CheckboxDefaults.colors(
                                checkedColor = CT.accent, uncheckedColor = CT.textMuted))
                        Text("Plugin files  (${pluginSlots.size})", color = CT.textBright,
                            fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                    }
                }
                Spacer(Modifier.height(8.dp))
                actionBtn(busy, "⬇ Pull & apply", filled = true) {
                    val selected = checks.filterValues { it.value }.keys
                    if (selected.isEmpty() && !pluginsCheck.value) {
                        status.value = "Nothing selected."
                        return@actionBtn
                    }
                    busy.value = true
                    status.value = "Applying…"
                    Thread({
                        // parsed is the envelope captured during composition, the same one the
                        // checkboxes were built from.
                        applySelected(parsed, selected, pluginsCheck, pullPluginSlots, screen, status, busy, onApplied)
                    }, "websync-pull").start()
                }
                Spacer(Modifier.height(4.dp))
                actionBtn(busy, "← Back") {
                    status.value = ""; screen.value = "hub"
                }
            }
        }

        // The status line appears under every panel and holds progress, results or errors.
        if (status.value.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(status.value, color = CT.warning, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        }
    }
}
