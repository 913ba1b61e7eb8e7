/*
 * Keeps on-screen notifications in a Compose state list inside a singleton sink and draws them,
 * along with a separate timed popup. The sink adds and removes keyed entries, and
 * NotificationStack draws whatever the list holds, each entry with a close button. ChannelPopup
 * works apart from the list and reads only the view's popup text. Channel entries are keyed by
 * session index and channel, so a newer one replaces the older; alerts carry a null key and stay
 * until closed.
 */
package com.bravitix.desktop

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravitix.client.NotificationSink
import kotlinx.coroutines.delay

/**
 * The desktop's [NotificationSink], installed at startup: channel notifications (one per session
 * and channel, cleared when the channel is read) and alerts, shown in the window by
 * [NotificationStack] until dismissed.
 */
object DesktopNotificationSink : NotificationSink {
    /** What shows: a key ("session:channel" for a channel, null for an alert) and the text. */
    val shown = mutableStateListOf<Pair<String?, String>>()

    override fun sendChannelNotification(
        sessionIndex: Int,
        charName: String,
        channel: String,
        message: String,
        unreadCount: Int,
    ) {
        // Clearing first keeps one entry per session and channel, and the new one goes to the end.
        // For session 2 and custom_ooc the key is "2:custom_ooc", and the text shows "ooc".
        clearChannelNotification(sessionIndex, channel)
        shown.add(
            "$sessionIndex:$channel" to "$charName · ${channel.removePrefix("custom_")} ($unreadCount): $message",
        )
    }

    override fun clearChannelNotification(sessionIndex: Int, channel: String) {
        // Matches on the key only, so alerts, whose key is null, are never removed here.
        shown.removeAll { it.first == "$sessionIndex:$channel" }
    }

    override fun sendAlertNotification(
        sessionIndex: Int,
        charName: String,
        alertType: String,
        body: String,
    ) {
        // Alerts are never replaced or cleared by the sink; only the close button removes them.
        shown.add(null to "$charName · $alertType: $body")
    }

    /**
     * Connection status notifications are ignored on the desktop.
     */
    override fun sendConnectionStatusNotification() = Unit
}

@Composable
internal fun NotificationStack(modifier: Modifier) {
    Column(modifier, horizontalAlignment = Alignment.End) {
        // A copy is iterated, so a close click changes the state list without altering this pass.
        // Entries with a null key are drawn with the warning border and text colour.
        DesktopNotificationSink.shown.toList().forEach { n ->
            Surface(
                Modifier.padding(top = 4.dp).widthIn(max = 420.dp)
                    .border(CT.borderWidth, if (n.first == null) CT.warning else CT.accentDim, CT.dialogShape),
                shape = CT.dialogShape,
                color = CT.bgRaised,
            ) {
                Row(Modifier.padding(start = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        n.second,
                        color = if (n.first == null) CT.warning else CT.textBright,
                        fontSize = 12.sp,
                        modifier = Modifier.weight(1f, fill = false).testTag("notification"),
                    )
                    // Removes by equality of the pair, so when two entries are identical the first
                    // one goes.
                    TextButton(onClick = { DesktopNotificationSink.shown.remove(n) }) {
                        Text("✕", color = CT.grey4, fontSize = 11.sp)
                    }
                }
            }
        }
    }
}

/** The newest message on a popup channel: shown for the session's popupFadeSeconds, then faded out. */
@Composable
internal fun ChannelPopup(view: SessionView, modifier: Modifier) {
    val text = view.popup ?: return
    // A fresh animation at full opacity is created for each popup text.
    val alpha = remember(text) { Animatable(1f) }
    LaunchedEffect(text) {
        // Waits popupFadeSeconds, then fades over 600 ms and clears the popup. A different text
        // arriving first cancels this and starts over; setting the same text again does not
        // restart the timer.
        delay(view.session.popupFadeSeconds * 1000L)
        alpha.animateTo(0f, tween(600))
        view.popup = null
    }
    Surface(
        modifier.alpha(alpha.value).widthIn(max = 420.dp).border(CT.borderWidth, CT.accent, CT.dialogShape),
        shape = CT.dialogShape,
        color = CT.bgRaised,
    ) {
        Text(
            text,
            color = CT.textBright,
            fontSize = 13.sp,
            modifier = Modifier.padding(10.dp).testTag("popup"),
        )
    }
}
