/*
 * Shows content in a platform dialog whose panel is centred, shifted by a drag offset and sized
 * from width and height state. Dragging the header row adds each pixel delta to the offset.
 * Dragging the corner grip converts each delta to dp and changes the size, never below the
 * minimums. This state is remembered inside the dialog, so it lasts across recompositions and
 * resets to a centred panel at the initial size when the dialog is composed again.
 */
package com.bravitix.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.roundToInt

/**
 * A draggable & resizable dialog container. Drag by the header,
 * resize from the bottom-right grip.
 */
@Composable
fun DraggableDialog(
    onDismissRequest: () -> Unit,
    title: String,
    initialWidth: Dp = 960.dp,
    initialHeight: Dp = 720.dp,
    minWidth: Dp = 400.dp,
    minHeight: Dp = 240.dp,
    titleBarExtras: @Composable (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // Turning off the platform default width lets the explicit size set on the panel below take
    // effect.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // pos holds pixels because raw drag deltas are added to it directly, while w and h hold
        // dp.
        var pos by remember { mutableStateOf(Offset.Zero) }
        var w by remember { mutableStateOf(initialWidth) }
        var h by remember { mutableStateOf(initialHeight) }
        // The density is read during composition for the grip's pixel-to-dp conversion.
        val density = LocalDensity.current
        Box(
            Modifier.fillMaxSize(),
        ) {
            // The offset is applied on top of the centred alignment, so a pos of zero keeps the
            // panel centred; for example, pos.x of 12.6 is rounded to a 13 px shift.
            Surface(
                modifier = Modifier
                    .align(Alignment.Center)
                    .offset { IntOffset(pos.x.roundToInt(), pos.y.roundToInt()) }
                    .size(w, h),
                shape = CT.dialogShape,
                color = CT.bgChrome,
                border = BorderStroke(1.dp, CT.accent),
                elevation = 8.dp,
            ) {
                Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
                    // title bar (drag handle)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(CT.bgRaised)
                            .pointerInput(Unit) {
                                // A Unit key keeps this gesture handler running for as long as the
                                // row is composed, and pos is not clamped.
                                detectDragGestures { _, d -> pos += d }
                            }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            title,
                            color = CT.accent,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace,
                        )
                        // The weighted spacer pushes the optional extras and the close button to
                        // the row's right end.
                        Spacer(Modifier.weight(1f))
                        if (titleBarExtras != null) {
                            titleBarExtras()
                            Spacer(Modifier.width(8.dp))
                        }
                        // This only calls onDismissRequest, so the dialog closes only if the
                        // caller stops composing it.
                        androidx.compose.material.TextButton(onClick = onDismissRequest) {
                            Text("✕", color = CT.grey4, fontSize = 14.sp)
                        }
                    }
                    // content
                    Box(Modifier.weight(1f).fillMaxWidth()) { content() }
                    // resize grip
                    Box(Modifier.fillMaxWidth()) {
                        Box(
                            modifier = Modifier
                                .align(Alignment.BottomEnd)
                                .size(16.dp)
                                .background(CT.accent.copy(alpha = 0.35f))
                                .pointerInput(density, minWidth, minHeight) {
                                    // Keying on density and the minimums restarts the handler when
                                    // any of them changes, so the conversion and the clamps use
                                    // current values.
                                    detectDragGestures { _, d ->
                                        // d is in pixels; convert to dp
                                        val dx = with(density) { d.x.toDp() }
                                        val dy = with(density) { d.y.toDp() }
                                        // For example, w is 400.dp with a minimum of 400.dp, and a
                                        // drag of -30 px at density 2 gives -15.dp, so 385.dp is
                                        // raised back to 400.dp; there is no upper limit.
                                        w = (w + dx).coerceAtLeast(minWidth)
                                        h = (h + dy).coerceAtLeast(minHeight)
                                    }
                                },
                        )
                    }
                }
            }
        }
    }
}
