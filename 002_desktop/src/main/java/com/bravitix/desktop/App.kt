/*
 * Builds the desktop client's main window in Compose. App keeps one SessionView per session opened
 * here, in the same order as SessionManager's sessions, and rereads `active` from
 * SessionManager.activeIndex after every connect, switch or close. Menu items only set flags; the
 * dialogs those flags select are composed after the main column. connect checks the fields and
 * asks SessionManager for a session. Only for a new session does it load settings, scripts, prefs,
 * dock and theme, then attach the listener from uiListener, which turns session callbacks into
 * view state. Terminal draws the lines, follows the end and reports its size as NAWS; InputLine
 * hands Enter to runInput, which runs the text on the session's script executor.
 */
package com.bravitix.desktop

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.LocalTextContextMenu
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.darkColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.bravitix.client.ChannelPrefs
import com.bravitix.client.CommandProcessor
import com.bravitix.client.Main
import com.bravitix.client.SessionManager
import com.bravitix.client.SessionUiListener
import com.bravitix.client.TellPartner
import com.bravitix.client.TransformationState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit

/**
 * The main screen: one [SessionView] per open session (tabs in SessionManager's order), the
 * active one's terminal, prompt and input line, and a status bar. Later dialogs hang off the menu.
 */
@Composable
fun App() {
    // Tabs close by index in both this list and SessionManager, so the two must stay in the same
    // order.
    val views = remember { mutableStateListOf<SessionView>() }
    // Never worked out here: after each connect, switch or close, it is read back from
    // SessionManager.
    var active by remember { mutableStateOf(SessionManager.activeIndex) }
    var showConnect by remember { mutableStateOf(true) }
    var menuOpen by remember { mutableStateOf(false) }
    var showChannels by remember { mutableStateOf(false) }
    var showScripts by remember { mutableStateOf(false) }
    var showLua by remember { mutableStateOf(false) }
    // The menu label of the open dialog, or empty for none; the checks near the end compare
    // against the same label text.
    var dialog by remember { mutableStateOf("") }
    var showSync by remember { mutableStateOf(false) }
    var showUpdates by remember { mutableStateOf(false) }
    // A connect that never reached the client (bad port, session limit) reports here.
    var connectError by remember { mutableStateOf<String?>(null) }
    var showScriptDebug by remember { mutableStateOf(false) }
    var showAutoBuff by remember { mutableStateOf(false) }
    // Null when there are no sessions or the index is past the end of the list.
    val view = views.getOrNull(active)

    // Runs on a Connect click. On failure it only sets connectError, so the dialog stays open with
    // the message.
    fun connect(name: String, password: String, host: String, portText: String) {
        // " 8500 " gives 8500, while "0", "70000" or "abc" give null.
        val port = portText.trim().toIntOrNull()?.takeIf { it in 1..65535 }
        if (port == null || host.isBlank()) {
            // A blank host is reported ahead of a bad port.
            connectError = if (host.isBlank()) "Host is empty" else "Port must be a number from 1 to 65535"
            return
        }
        // A null session is reported as the session limit having been reached.
        val s = SessionManager.createAndActivate(name.trim(), password, host.trim(), port)
        if (s == null) { connectError = "At most ${SessionManager.MAX_SESSIONS} sessions"; return }
        connectError = null
        showConnect = false
        // Connecting again with the same character, host and port only switches to its tab.
        if (views.none { it.session === s }) {
            // Settings and scripts are loaded before the view copies the session's channel prefs
            // and features.
            s.loadSettings()
            s.loadScripts()
            val v = SessionView(s)
            v.loadPrefs()
            // The dock layout is loaded under the same character and key suffix as the other
            // per-session data.
            DockStore.load(s.charName, s.persistenceKeySuffix(), v.dockedPanels)
            ThemeStore.loadFor(s)
            // Set in the same main-thread turn as the connect, before its posted callbacks run.
            s.uiListener = v.uiListener()
            views.add(v)
        }
        // Read back in both cases, whether a new tab was added or an existing one was found.
        active = SessionManager.activeIndex
    }

    MaterialTheme(colors = darkColors(primary = CT.accent, secondary = CT.secondary, background = CT.bgDeep,
        surface = CT.bgChrome, error = CT.danger, onSurface = CT.textBright, onBackground = CT.textBright)) {
        Column(Modifier.fillMaxSize().background(CT.bgDeep)) {
            // Tabs, then the menu: the room where the other dialogs' entries go.
            Row(
                Modifier.fillMaxWidth().background(CT.bgChrome).padding(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Clicking a tab switches SessionManager first, then copies its index back.
                views.forEachIndexed { i, v ->
                    Row(
                        Modifier.padding(end = 4.dp)
                            .background(if (i == active) CT.bgRaised else CT.bgChrome, CT.buttonShape)
                            .border(CT.borderWidth, if (i == active) CT.accent else CT.accentDim, CT.buttonShape)
                            .clickable { SessionManager.switchTo(i); active = SessionManager.activeIndex }
                            .padding(start = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            v.displayName,
                            color = if (i == active) CT.accent else CT.textDim,
                            fontSize = 13.sp,
                            modifier = Modifier.testTag("tab:${v.displayName}"),
                        )
                        // The same index is removed from SessionManager and from views. active is
                        // reread because closing can move it.
                        TextButton(onClick = {
                            SessionManager.close(i)
                            views.removeAt(i)
                            active = SessionManager.activeIndex
                        }) { Text("✕", color = CT.grey4, fontSize = 11.sp) }
                    }
                }
                // Pushes the recording button and the menu to the right end of the row.
                Spacer(Modifier.weight(1f))
                view?.let { v ->
                    RecordingFloatingButton(
                        v.recording,
                        {
                            // Storing the commands is what opens SaveRecordingDialog further down.
                            v.recordedCommands = v.session.stopRecording()
                            v.recording = false
                        },
                    )
                }
                Box {
                    TextButton(onClick = { menuOpen = true }) { Text("☰ Menu", color = CT.accent) }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        DropdownMenuItem(onClick = { menuOpen = false; showConnect = true }) { Text("Connect…") }
                        DropdownMenuItem(
                            onClick = {
                                menuOpen = false
                                showChannels = true
                            },
                            enabled = view != null,
                        ) { Text("Channels…") }
                        // Steps up by 1, to at most 32.
                        DropdownMenuItem(
                            onClick = {
                                menuOpen = false
                                view?.let { it.fontSize = (it.fontSize + 1f).coerceAtMost(32f) }
                            },
                        ) { Text("Larger text") }
                        // Steps down by 1, to no less than 8.
                        DropdownMenuItem(
                            onClick = {
                                menuOpen = false
                                view?.let { it.fontSize = (it.fontSize - 1f).coerceAtLeast(8f) }
                            },
                        ) { Text("Smaller text") }
                        DropdownMenuItem(
                            onClick = {
                                menuOpen = false
                                view?.let {
                                    // Recording starts on the session, and the flag shows the stop
                                    // button in the tab row.
                                    it.session.startRecording()
                                    it.recording = true
                                }
                            },
                        ) { Text("Record commands") }
                        DropdownMenuItem(
                            onClick = {
                                menuOpen = false
                                showScriptDebug = true
                            },
                        ) { Text("Script debug…") }
                        DropdownMenuItem(
                            onClick = {
                                menuOpen = false
                                showAutoBuff = true
                            },
                            enabled = view != null,
                        ) { Text("Auto-buff…") }
                        DropdownMenuItem(
                            onClick = {
                                menuOpen = false
                                showScripts = true
                            },
                            enabled = view != null,
                        ) { Text("Scripts…") }
                        DropdownMenuItem(
                            onClick = {
                                menuOpen = false
                                showLua = true
                            },
                            enabled = view != null,
                        ) { Text("Lua…") }
                        (
                            if (view != null) listOf("Game features…", "Session settings…", "Themes…")
                            else listOf("Themes…")
                        ).forEach { d ->
                            DropdownMenuItem(onClick = { menuOpen = false; dialog = d }) { Text(d) }
                        }
                        // Only the pane kinds this view allows get an entry.
                        if (view != null) DockPaneKind.values().filter { view.paneAllowed(it) }.forEach { k ->
                            DropdownMenuItem(
                                onClick = {
                                    menuOpen = false
                                    togglePane(view, k)
                                },
                            ) { Text("${k.displayName} pane") }
                        }
                        DropdownMenuItem(onClick = { menuOpen = false; showSync = true }) { Text("Profile sync…") }
                        DropdownMenuItem(
                            onClick = {
                                menuOpen = false
                                showUpdates = true
                            },
                        ) { Text("Check for updates…") }
                    }
                }
            }
            // With no session, the main area shows only a hint.
            if (view == null) {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text("Not connected. Menu → Connect…", color = CT.textDim)
                }
            } else {
                // Panes dock around the terminal: top first, then left, the terminal with its
                // overlays, chat and right in one row, then bottom.
                FeatureBars(view)
                DockSlotPanes(view, DockSlot.TOP)
                Row(Modifier.weight(1f).fillMaxWidth()) {
                    DockSlotPanes(view, DockSlot.LEFT)
                    Box(Modifier.weight(1f).fillMaxHeight().background(CT.terminalBg)) {
                        Terminal(view, Modifier.fillMaxSize())
                        FeatureOverlays(view)
                        ChannelPopup(view, Modifier.align(Alignment.TopEnd).padding(8.dp))
                        NotificationStack(Modifier.align(Alignment.BottomEnd).padding(8.dp))
                    }
                    ChatPanel(view)
                    DockSlotPanes(view, DockSlot.RIGHT)
                }
                DockSlotPanes(view, DockSlot.BOTTOM)
                // The prompt line appears only once the game has sent a non-blank prompt.
                if (view.prompt.isNotBlank()) {
                    Text(
                        AnsiText.parse(view.prompt, CT.terminalFg),
                        fontFamily = FontFamily.Monospace,
                        fontSize = view.fontSize.sp,
                        modifier = Modifier.padding(horizontal = 6.dp).testTag("prompt"),
                    )
                }
                InputLine(view)
                ButtonBars(view)
            }
            Divider(color = CT.accentDim, thickness = CT.divThickness)
            Row(Modifier.fillMaxWidth().background(CT.bgChrome).padding(horizontal = 8.dp, vertical = 3.dp)) {
                // A connect error outranks the active view's status; with neither, the bar shows
                // Not connected.
                Text(
                    connectError ?: view?.let { "${it.displayName}: ${it.status}" } ?: "Not connected",
                    color = if (connectError != null) CT.danger else CT.textDim,
                    fontSize = 12.sp,
                    modifier = Modifier.testTag("status"),
                )
                Spacer(Modifier.width(16.dp))
                // The game's MSDP values as they arrive.
                Text(
                    view?.msdp?.entries?.sortedBy { it.key }
                        ?.joinToString("  ") { "${it.key}: ${it.value}" } ?: "",
                    color = CT.textMuted,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Connect hands the raw fields to connect above, and dismissing also clears any error.
        if (showConnect) ConnectDialog(connectError, ::connect) { showConnect = false; connectError = null }
        if (showChannels && view != null) ChannelSettingsDialog(view) { showChannels = false }
        // Non-null recorded commands open the save dialog, and closing it clears them.
        view?.recordedCommands?.let { SaveRecordingDialog(view.session, it) { view.recordedCommands = null } }
        if (showScriptDebug) ScriptDebugDialog { showScriptDebug = false }
        if (showAutoBuff && view != null) AutoBuffSkillPickerDialog(view.session) { showAutoBuff = false }
        if (showScripts && view != null) ScriptsDialog(view) { showScripts = false }
        if (showLua && view != null) LuaDialog(view.session) { showLua = false }
        // Themes is the one named dialog that opens without a view, in which case it gets a null
        // session.
        if (dialog == "Themes…") ThemesDialog(view?.session) { dialog = "" }
        if (view != null && dialog == "Game features…") FeaturesDialog(view) { dialog = "" }
        if (view != null && dialog == "Session settings…") SessionSettingsDialog(view) { dialog = "" }
        // After a pull, every view of the affected session reloads its prefs.
        if (showSync) ProfileSyncDialog({ showSync = false }) { s ->
            views.filter { it.session === s }.forEach { it.loadPrefs() }
        }
        if (showUpdates) UpdateDialog { showUpdates = false }
    }
}

/** The view's copies of its session's channel prefs and game features, as last loaded. */
internal fun SessionView.loadPrefs() {
    // Custom channels are keyed as custom_ followed by their name.
    val customs = session.customChannels.map { "custom_${it.name}" }
    channelPrefs = ChannelPrefs.load(session.charName, session.persistenceKeySuffix(), customs)
    // Replaced in place, so anything holding this same collection sees the new set.
    enabledFeatures.run { clear(); addAll(session.enabledFeatures) }
}

/** Feeds the view from its session: status, lines, notes, prompt, MSDP, timers and channels. */
internal fun SessionView.uiListener(): SessionUiListener = object : SessionUiListener {
    // Set once onConnected has been seen, so a disconnect can tell a lost connection from a
    // connect that never succeeded.
    private var connected = false

    override fun onConnected() {
        connected = true
        // A new connection has been told nothing yet: the terminal size goes out again.
        lastNawsCols = 0
        lastNawsRows = 0
        status = "Connected"
    }

    override fun onDisconnected() {
        status = if (connected) "Disconnected" else "Could not connect to ${session.host}:${session.port}"
    }

    override fun onReconnectStatus(secondsLeft: Int?) {
        // Drops any earlier countdown so they don't pile up: "Disconnected — reconnecting in 5s"
        // becomes "Disconnected", then "Disconnected — reconnecting in 4s". A null leaves only the
        // base.
        val base = status.substringBefore(" — reconnecting")
        status = if (secondsLeft == null) base else "$base — reconnecting in ${secondsLeft}s"
    }

    override fun onLine(line: String) = append(line)
    // MSDP updates merge into the view's map, replacing the keys that changed.
    override fun onMsdp(data: Map<String, String>) = msdp.putAll(data)
    // Bumping the counter is the signal for timer displays to recompose.
    override fun onTimerStateChanged() { activeTimerVersion++ }
    override fun onChannelMessage(channel: String, message: String) {
        // One observable list per channel, made when its first message arrives.
        val log = channelMessages.getOrPut(channel) { mutableStateListOf() }
        log.add(message)
        // Capped as the session caps its log, so unreadFor counts against the session's seen count;
        // a dropped tell shifts its partner's seen count down with it, as the session does for the channel.
        if (log.size > session.channelLogCap) log.removeAt(0).let { dropped ->
            if (channel == "Tell") TellPartner.extract(dropped.substringAfter(' '))?.let {
                // Only a partner that is already counted is lowered, and never below 0.
                tellSeenByPartner.computeIfPresent(it) { _, seen -> (seen - 1).coerceAtLeast(0) }
            }
        }
        // The strip is rebuilt from the session's partner list on every tell.
        if (channel == "Tell") tellPartners.run {
            clear()
            // Partners the user took off the strip stay off until the session brings them back.
            addAll(
                synchronized(session.tellPartners) {
                    // Copied while holding the list's monitor, so the copy is taken in one step.
                    session.tellPartners.filter { it !in session.tellHiddenPartners }
                },
            )
            // A tell you send marks that partner's thread read, as the session marks the channel.
            val text = message.substringAfter(' ')
            if (session.isOwnChannelMessage(text)) TellPartner.extract(text)?.let {
                // Seen is set to the whole thread as it stands, and the version bump makes unread
                // counts recompute.
                tellSeenByPartner[it] = tellThread(this@uiListener, it).size
                tellSeenVersion++
            }
        }
        // For channel custom_clan and message "x hello", the popup reads "clan · hello". Only
        // channels in popupChannels show one.
        if (channel in session.popupChannels) popup =
            "${channel.removePrefix("custom_")} · ${message.substringAfter(' ')}"
    }
    // The session calls this on its network thread; the view's state is changed on the main one.
    override fun onPromptUpdated(prompt: String) { Main.get().post { this@uiListener.prompt = prompt } }
    override fun onNoteReceived(text: String) = note(text)
    override fun onTransformationChanged(state: TransformationState) { transformation = state }
}

/**
 * The terminal: the view's lines at its font size, selectable with [SelectionContextMenu]. It
 * follows the end unless the user scrolled up; then a live tail of the newest lines shows below
 * it. Its size in characters goes to the game as NAWS.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun Terminal(view: SessionView, modifier: Modifier) {
    // Kept on the view, so each tab's scroll position belongs to its own view.
    val listState = view.terminalScrollState
    // Kept per view, so a view starts out following the end.
    val userScrolledUp = remember(view) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Two observers keep the flag in step with the list's position.
    LaunchedEffect(view) { observeFirstVisibleItem(listState, userScrolledUp) }
    LaunchedEffect(view) { observeCanScrollForward(listState, userScrolledUp) }
    // Scrolls are posted to the Swing thread, where the list is measured, after the frame that
    // started them (a UI test runs effects on another thread, and inside the frame).
    // A smaller area or a larger font moves the end out of view as a new line does.
    var size by remember { mutableStateOf(IntSize.Zero) }
    // Reruns on a new line, a changed last line, a resize or a font change, any of which can push
    // the end out of view.
    LaunchedEffect(view, view.lines.size, view.lines.lastOrNull(), size, view.fontSize) {
        onUi { scrollToBottomIfFollowing(view.lines, listState, userScrolledUp) }
    }
    val measurer = rememberTextMeasurer()
    LaunchedEffect(view, size, view.fontSize, view.status) {
        // One cell is the size of M in the monospace font at the current size.
        val cell = measurer.measure("M", TextStyle(fontFamily = FontFamily.Monospace, fontSize = view.fontSize.sp)).size
        // Before the first layout the size is zero, and a zero cell width would divide by zero.
        if (size == IntSize.Zero || cell.width == 0) return@LaunchedEffect
        // An 800 by 600 area with 8 by 16 cells gives 100 columns and 37 rows, with the remainder
        // dropped.
        val cols = size.width / cell.width
        val rows = size.height / cell.height
        // Only a change is sent. onConnected zeroes the last values and the status key reruns this
        // effect, so each new connection gets the size.
        if (cols != view.lastNawsCols || rows != view.lastNawsRows) {
            view.lastNawsCols = cols
            view.lastNawsRows = rows
            notifyTerminalSize(view.session::sendNaws, cols, rows)
        }
    }
    // The mode and selected text picked from the context menu; a non-null value shows the wizard
    // dialog.
    var wizard by remember { mutableStateOf<Pair<WizardMode, String>?>(null) }
    // Remembered once, so the menu object isn't rebuilt on each recomposition.
    val menu = remember { SelectionContextMenu { mode, text -> wizard = mode to text } }
    wizard?.let { (mode, text) -> SelectionWizardDialog(view, mode, text) { wizard = null } }
    Column(modifier) {
        CompositionLocalProvider(LocalTextContextMenu provides menu) {
            // The container's size is the area that the NAWS columns and rows are worked out from.
            SelectionContainer(Modifier.weight(1f).fillMaxWidth().onSizeChanged { size = it }) {
                TerminalLines(view, listState, Modifier.fillMaxSize().testTag("terminal"))
            }
        }
        // While the user is scrolled up, a short second list under a divider follows the newest
        // lines.
        if (userScrolledUp.value) {
            // A fresh state each time the tail appears.
            val liveState = rememberLazyListState()
            LaunchedEffect(view.lines.size) {
                onUi { scrollLiveToEnd(liveState.isScrollInProgress, view.lines, liveState) }
            }
            Divider(color = CT.accent, thickness = CT.divThickness)
            // Six times the font size, in dp, tall.
            TerminalLines(view, liveState, Modifier.fillMaxWidth().height((view.fontSize * 6).dp))
            // Scrolls the main list to its last line first, then clears the flag so following
            // resumes.
            TextButton(onClick = {
                scope.launch {
                    // Skipped on an empty list, which has no last item.
                    onUi { if (view.lines.isNotEmpty()) scrollToLastItem(listState, view.lines) }
                    userScrolledUp.value = false
                }
            }) { Text("⤓ Back to the end", color = CT.accent, fontSize = 12.sp) }
        }
    }
}

/**
 * Runs the block on the Swing dispatcher and suspends until it finishes.
 */
private suspend fun onUi(block: suspend () -> Unit) = withContext(Dispatchers.Swing) { block() }

@Composable
private fun TerminalLines(view: SessionView, state: LazyListState, modifier: Modifier) {
    val fg = CT.textBright
    LazyColumn(modifier.padding(horizontal = 6.dp), state = state) {
        // Parsing is remembered per line and colour, so a line is parsed again only when it or the
        // colour changes.
        items(view.lines) { line ->
            Text(remember(line, fg) { AnsiText.parse(line.raw, fg, line.orphanTail) },
                fontFamily = FontFamily.Monospace, fontSize = view.fontSize.sp, lineHeight = (view.fontSize * 1.25f).sp)
        }
    }
}

/** The input line: Enter runs the text, Up / Down walk the session's command history. */
@Composable
private fun InputLine(view: SessionView) {
    // Keyed on the view, so switching tabs starts with an empty line.
    var input by remember(view) { mutableStateOf(TextFieldValue("")) }
    // The cursor goes to the end of the shown text.
    fun show(text: String) { input = TextFieldValue(text, TextRange(text.length)) }
    val focus = remember { FocusRequester() }
    // Focus returns to the input whenever the active view changes.
    LaunchedEffect(view) { focus.requestFocus() }
    BasicTextField(
        value = input,
        onValueChange = { input = it },
        singleLine = true,
        textStyle = TextStyle(color = CT.textBright, fontFamily = FontFamily.Monospace, fontSize = view.fontSize.sp),
        cursorBrush = SolidColor(CT.accent),
        modifier = Modifier.fillMaxWidth().background(CT.bgInput).border(CT.borderWidth, CT.accentDim, CT.inputShape)
            .padding(8.dp).testTag("input").focusRequester(focus).onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Only key-downs are handled. Returning true keeps the key from the text field,
                // and false lets it through.
                when (e.key) {
                    Key.Enter, Key.NumPadEnter -> { runInput(view, input.text); show(""); true }
                    // Up passes the current text to the history, and a null result leaves the line
                    // as it is.
                    Key.DirectionUp -> { view.session.getHistoryUp(input.text)?.let { show(it) }; true }
                    // Down always replaces the line with whatever the history returns.
                    Key.DirectionDown -> { show(view.session.getHistoryDown()); true }
                    else -> false
                }
            },
    )
}

/**
 * Runs typed text as the client's script language does, on the session's script executor: split
 * at `;`, aliases expanded (a Lua alias when its group runs), `#if` chains grouped,
 * a lone `#wait` delaying the groups after it, each group run by [CommandProcessor.processGroup].
 * A blank line sends a bare newline, as a game's "press return" expects.
 */
internal fun runInput(view: SessionView, text: String) {
    val session = view.session
    // Added to history and kept as the last command before anything runs, blank lines included.
    session.addCommandToHistory(text)
    view.lastSentCommand = text
    // Notes are posted to the main thread because the groups run on the script executor.
    val note: (String) -> Unit = { n -> Main.get().post { view.note(n) } }
    // Timer commands in the typed text act on this session's script engine.
    val timerFn = ControlTimerByName(session.scriptEngine)
    try {
        session.scriptExecutor.execute {
            // A blank line sends only a bare CR LF.
            if (text.isBlank()) return@execute session.send("\r\n")
            // The split is brace-balanced: "n; #if {x} {a; b}" gives "n" and "#if {x} {a; b}".
            // Only non-Lua aliases expand at this point, and a command with no alias stays as
            // typed.
            val cmds = CommandProcessor.splitBraceBalanced(text, ";").flatMap {
                session.scriptEngine.expandAlias(it, lua = false) ?: listOf(it)
            }
            // Waits add up: "n; #wait 1; e; #wait 2; w" runs n at 0 ms, e at 1000 ms and w at 3000
            // ms.
            var delay = 0L
            for (group in CommandProcessor.groupIfChains(cmds)) {
                // Only a group of one command can be a wait, so an #if chain never counts as one.
                val wait = if (group.size == 1) CommandProcessor.parseWaitMs(group[0]) else null
                if (wait != null) { delay += wait; continue }
                // Each group is scheduled at the total delay so far, so groups after a wait run
                // after it.
                session.scriptExecutor.schedule({
                    // While the group runs, aliases inside it, Lua ones included, expand through
                    // the engine. The expander is removed in finally so it doesn't stay set on the
                    // executor thread.
                    CommandProcessor.aliasExpander.set { c -> session.scriptEngine.expandAlias(c) }
                    try {
                        CommandProcessor.processGroup(
                            group,
                            emptyList(),
                            session.sessionVars,
                            session.msdp,
                            session::send,
                            note,
                            timerFn,
                        )
                    } finally {
                        CommandProcessor.aliasExpander.remove()
                    }
                }, delay, TimeUnit.MILLISECONDS)
            }
        }
    } catch (_: RejectedExecutionException) {
        // The session was closed.
    }
}

/** Character, password, host and port (SessionManager's defaults prefilled). */
@Composable
private fun ConnectDialog(error: String?, onConnect: (String, String, String, String) -> Unit, onDismiss: () -> Unit) {
    // Name and password start empty. Host and port start prefilled, with the port kept as text for
    // connect to parse.
    var name by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var host by remember { mutableStateOf("game.example") }
    var port by remember { mutableStateOf("8500") }
    // With the platform default width turned off, the Surface's 380 dp width applies.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.width(380.dp).border(CT.borderWidth, CT.accentDim, CT.dialogShape),
            shape = CT.dialogShape,
            color = CT.bgChrome,
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Connect", color = CT.warning, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                OutlinedTextField(
                    name,
                    { name = it },
                    Modifier.fillMaxWidth().testTag("name"),
                    label = { Text("Character") },
                    singleLine = true,
                )
                OutlinedTextField(
                    password,
                    { password = it },
                    Modifier.fillMaxWidth().testTag("password"),
                    label = { Text("Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
                OutlinedTextField(
                    host,
                    { host = it },
                    Modifier.fillMaxWidth().testTag("host"),
                    label = { Text("Host") },
                    singleLine = true,
                )
                OutlinedTextField(
                    port,
                    { port = it },
                    Modifier.fillMaxWidth().testTag("port"),
                    label = { Text("Port") },
                    singleLine = true,
                )
                // The error from the last connect attempt, shown under the fields.
                error?.let { Text(it, color = CT.danger, fontSize = 12.sp) }
                Row(Modifier.fillMaxWidth(), Arrangement.End) {
                    TextButton(onClick = onDismiss) { Text("Cancel", color = CT.textPrimary) }
                    Spacer(Modifier.width(8.dp))
                    // Passes the fields as typed; trimming and range checks happen in connect.
                    Button(
                        onClick = { onConnect(name, password, host, port) },
                        colors = ButtonDefaults.buttonColors(backgroundColor = CT.accent, contentColor = CT.bgDeep),
                        modifier = Modifier.testTag("connect"),
                    ) { Text("Connect") }
                }
            }
        }
    }
}
