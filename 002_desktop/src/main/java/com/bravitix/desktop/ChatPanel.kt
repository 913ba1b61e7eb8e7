/*
 * Builds a session's chat side panel as one column. It holds channel tabs, a Tell partner strip,
 * the message list and an input line, and all of them read from and write back to the same
 * SessionView. A tab click sets view.activeChannel. Recomposition then filters
 * view.channelMessages for that channel and the picked partner, and effects mark what is shown as
 * seen and scroll to the newest line. Tab counts come from view.unreadFor, while partner counts
 * compare each tellThread size with view.tellSeenByPartner, and view.tellSeenVersion is bumped
 * alongside so the strip recomputes. The input line sends through runInput and keeps per-partner
 * drafts in view.session.tellDrafts, which the partner strip hands back as a prefill.
 */
package com.bravitix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravitix.client.ChatMessage
import com.bravitix.client.ChatMessageParser
import com.bravitix.client.TellPartner

/**
 * The panel's starting width, and the width a double-click on the splitter restores.
 */
private val CHAT_WIDTH = 360.dp

/**
 * The chat panel right of the terminal, its width dragged with [ChatSplitter] (double-click
 * resets it): a tab per visible channel in ChannelPrefs' order with its unread count (tracked
 * channels only), the open tab's messages with coloured speakers, Tell's partners, and a line
 * that sends typed chat behind the channel's command prefix.
 */
@Composable
internal fun ChatPanel(view: SessionView) {
    // Needed to turn the drag's pixel delta into dp.
    val density = LocalDensity.current
    // The width lives only in this composition and starts at CHAT_WIDTH whenever the panel is
    // composed anew.
    var width by remember { mutableStateOf(CHAT_WIDTH) }
    // The panel sits right of the splitter, so dragging right shrinks it: dx is subtracted. For
    // example, 360 dp with a 40 dp drag to the right gives 320 dp, and the width never goes below
    // 160 dp.
    ChatSplitter(
        onDrag = { dx -> width = (width - with(density) { dx.toDp() }).coerceAtLeast(160.dp) },
        onDragEnd = {},
        onDoubleClick = { width = CHAT_WIDTH },
    )
    Column(Modifier.width(width).fillMaxHeight().background(CT.bgChrome)) {
        val prefs = view.channelPrefs
        // Tabs keep prefs.order but only for channels also in prefs.visible, so a visible channel
        // absent from order gets no tab.
        val channels = prefs.order.filter { it in prefs.visible }
        // The stored active channel is used only while it still has a tab; otherwise the first tab
        // is used. With no tabs at all, the column is left with just its tab row skipped and
        // nothing below it is built.
        val active = view.activeChannel?.takeIf { it in channels } ?: channels.firstOrNull() ?: return@Column
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
            channels.forEach { ch ->
                val unread = if (ch in prefs.tracked) view.unreadFor(ch) else 0
                // The label drops the custom_ prefix, so a tracked custom_guild with 3 unread
                // shows "guild (3)". The active colour wins over the unread colour, and untracked
                // channels never show a count.
                Text(
                    ch.removePrefix("custom_") + if (unread > 0) " ($unread)" else "",
                    color = if (ch == active) CT.accent else if (unread > 0) CT.warning else CT.textDim,
                    fontSize = 12.sp,
                    modifier = Modifier.clickable { view.activeChannel = ch }.padding(6.dp).testTag("chat:$ch"),
                )
            }
        }
        // The open tab is read as its messages arrive.
        val unread = view.unreadFor(active)
        // Keyed on the count, so every new message on the open tab relaunches the effect and
        // clears it again; at zero it does nothing.
        LaunchedEffect(active, unread) { if (unread > 0) view.markChannelSeen(active) }
        // A saved partner applies only on the Tell tab and only while they are still in the strip;
        // otherwise partner is null and every message shows.
        val partner = view.selectedTellPartner.takeIf { active == "Tell" && it in view.tellPartners }
        if (active == "Tell" && view.tellPartners.isNotEmpty()) {
            // Read so the partners' unread counts recompute when one is marked seen.
            view.tellSeenVersion
            // The strip is a scrolling row whose first entry, the null one, stands for "All".
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
                (listOf(null) + view.tellPartners).forEach { p ->
                    val unread = p?.let {
                        (tellThread(view, it).size - (view.tellSeenByPartner[it] ?: 0)).coerceAtLeast(0)
                    } ?: 0
                    // A partner's count is their thread length minus what was recorded as seen,
                    // floored at 0: 7 messages with 5 seen shows "(2)". A partner with nothing
                    // recorded counts the whole thread.
                    Text(
                        (p ?: "All") + if (unread > 0) " ($unread)" else "",
                        color = if (p == partner) CT.accent else if (unread > 0) CT.warning else CT.textDim,
                        fontSize = 12.sp,
                        modifier = Modifier.clickable {
                            // Picking "All" only clears the selection and leaves the input line as
                            // it is.
                            view.selectedTellPartner = p
                            // Picking a partner starts the reply line, or brings back what was typed
                            // to them.
                            if (p != null) view.chatInputPrefill = view.session.tellDrafts[p] ?: "tell $p "
                        }.padding(6.dp).testTag("partner:${p ?: "All"}"),
                    )
                    // × takes the partner off the strip; their next tell brings them back.
                    if (p != null) {
                        Text(
                            "×",
                            color = CT.grey4,
                            fontSize = 11.sp,
                            modifier = Modifier.clickable {
                                // The partner goes into the session's hidden set and is also
                                // removed from the live list so the strip updates at once. The
                                // selection is cleared when it pointed at them.
                                view.session.tellHiddenPartners.add(p)
                                view.tellPartners.remove(p)
                                if (view.selectedTellPartner == p) view.selectedTellPartner = null
                            }.padding(end = 6.dp).testTag("hide:$p"),
                        )
                    }
                }
            }
        }
        // Each message is a raw string whose text after the first space goes to
        // TellPartner.extract. With a partner picked, only lines whose extracted partner equals
        // theirs remain; on other tabs partner is null and nothing is filtered.
        val messages = view.channelMessages[active].orEmpty()
            .filter { partner == null || TellPartner.extract(it.substringAfter(' ')) == partner }
        // The partners whose messages show are read.
        LaunchedEffect(active, partner, messages.size) {
            if (active != "Tell") return@LaunchedEffect
            (partner?.let { listOf(it) } ?: view.tellPartners.toList())
                .forEach { view.tellSeenByPartner[it] = tellThread(view, it).size }
            view.tellSeenVersion++
        }
        val listState = rememberLazyListState()
        // Keyed on the last message as well as the count, so the list still jumps to the bottom
        // when the newest line changes while the count stays the same.
        LaunchedEffect(active, partner, messages.size, messages.lastOrNull()) {
            if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1)
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 6.dp), state = listState) {
            // Each raw line is parsed with the active channel and that channel's incoming pattern,
            // which is null when none is set.
            items(messages) { ChatLine(view, ChatMessageParser.parse(it, active, prefs.incomingPatterns[active])) }
        }
        // A channel without a command prefix passes an empty string, which ChatInput sends as
        // typed.
        ChatInput(view, prefs.commandPrefixes[active].orEmpty(), partner)
    }
}

/** The Tell messages to and from [partner]. */
internal fun tellThread(view: SessionView, partner: String) =
    view.channelMessages["Tell"].orEmpty().filter { TellPartner.extract(it.substringAfter(' ')) == partner }

/** One message: its time, its speaker in their [SpeakerPalette] colour (click to pick one), its text. */
@Composable
private fun ChatLine(view: SessionView, m: ChatMessage) {
    // Whether this line's colour menu is open, held separately for each line.
    var picking by remember { mutableStateOf(false) }
    Row {
        Text("${m.timestamp} ", color = CT.textMuted, fontSize = 12.sp)
        // System lines and lines without a speaker show no clickable name and no colon, only the
        // time and text.
        if (m.speaker.isNotBlank() && !m.isSystem) Box {
            Text(
                m.speaker,
                color = view.speakerPalette.colorFor(m.speaker),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable { picking = true }.testTag("speaker:${m.speaker}"),
            )
            DropdownMenu(picking, onDismissRequest = { picking = false }) {
                // The fixed palette is turned into ARGB ints so it and the recents share Swatches.
                // A pick sets this speaker's override and closes the menu.
                Swatches(SPEAKER_PALETTE.map { it.toArgb() }, "pick") {
                    view.speakerPalette.setOverride(m.speaker, it)
                    picking = false
                }
                // The "Recent" row appears only when the palette reports at least one recent
                // colour.
                val recents = view.speakerPalette.recents()
                if (recents.isNotEmpty()) {
                    Text(
                        "Recent",
                        color = CT.textDim,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(horizontal = 8.dp),
                    )
                    Swatches(recents, "recent") {
                        view.speakerPalette.setOverride(m.speaker, it)
                        picking = false
                    }
                }
                // Removes this speaker's override, so colorFor decides their colour again.
                DropdownMenuItem(onClick = {
                    view.speakerPalette.clearOverride(m.speaker)
                    picking = false
                }) { Text("Default colour") }
            }
        }
        // The colon is added only when a speaker name was drawn before it.
        Text(
            if (m.speaker.isNotBlank() && !m.isSystem) ": ${m.text}" else m.text,
            color = CT.textBright,
            fontSize = 12.sp,
        )
    }
}

/**
 * Draws a row of 18 dp squares; a click reports that square's ARGB value, and the test tags number
 * the squares from 0 in list order.
 */
@Composable
private fun Swatches(colors: List<Int>, tag: String, onPick: (Int) -> Unit) {
    Row(Modifier.padding(8.dp)) {
        colors.forEachIndexed { i, argb ->
            Box(
                Modifier.padding(2.dp).size(18.dp).background(Color(argb))
                    .clickable { onPick(argb) }.testTag("$tag:$i"),
            )
        }
    }
}

/**
 * Enter sends the text behind [prefix] (as typed when it has none); a prefill replaces the text
 * once. What is typed while a Tell [partner] is picked is kept as that partner's draft.
 */
@Composable
private fun ChatInput(view: SessionView, prefix: String, partner: String?) {
    // Keyed on view, so a different session starts with an empty line instead of keeping another
    // session's text.
    var input by remember(view) { mutableStateOf(TextFieldValue("")) }
    // A new prefill replaces the line and puts the caret at its end. The prefill is then reset to
    // null, which relaunches this effect with nothing to do, so each prefill applies once.
    LaunchedEffect(view.chatInputPrefill) {
        view.chatInputPrefill?.let {
            input = TextFieldValue(it, TextRange(it.length))
            view.chatInputPrefill = null
        }
    }
    // While a partner is picked, every edit overwrites that partner's draft, so reopening them
    // later brings the text back through the prefill.
    BasicTextField(
        value = input,
        onValueChange = {
            input = it
            partner?.let { p -> view.session.tellDrafts[p] = it.text }
        },
        singleLine = true,
        textStyle = TextStyle(color = CT.textBright, fontSize = 13.sp),
        cursorBrush = SolidColor(CT.accent),
        modifier = Modifier.fillMaxWidth().background(CT.bgInput)
            .border(CT.borderWidth, CT.accentDim, CT.inputShape)
            .padding(8.dp).testTag("chatInput").onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown || (e.key != Key.Enter && e.key != Key.NumPadEnter)) {
                    // Key releases and any key other than Enter or keypad Enter pass through to
                    // the field untouched.
                    return@onPreviewKeyEvent false
                }
                if (input.text.isNotBlank()) {
                    // With a prefix the text goes out as "prefix text", so prefix "say" and
                    // "hello" sends "say hello". Blank input sends nothing.
                    runInput(view, if (prefix.isBlank()) input.text else "$prefix ${input.text}")
                }
                // The line is cleared and the key consumed even when nothing was sent.
                input = TextFieldValue("")
                // Dropping the draft means the next pick of this partner starts again from "tell
                // name ".
                partner?.let { view.session.tellDrafts.remove(it) }
                true
            },
    )
}
