/*
 * Renders a 6 dp full-height vertical handle that turns horizontal drags into x-deltas for the
 * caller and signals when a drag stops. A double tap triggers a separate callback, and the
 * background changes while the pointer hovers over the handle.
 */
package com.bravitix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import java.awt.Cursor

/**
 * Draggable splitter handle.
 * Reports horizontal drag deltas via [onDrag]; double-click invokes [onDoubleClick].
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ChatSplitter(
	onDrag: (Float) -> Unit,
	onDragEnd: () -> Unit,
	onDoubleClick: () -> Unit,
	modifier: Modifier = Modifier,
) {
	// Set by the Enter and Exit handlers below, so the color follows the pointer.
	var hovered by remember { mutableStateOf(false) }
	// Remembered so the AWT cursor is built once, not on every recomposition.
	val resizeCursor = remember { PointerIcon(Cursor(Cursor.E_RESIZE_CURSOR)) }
	Box(
		modifier = modifier
			.fillMaxHeight()
			.width(6.dp)
			.background(if (hovered) CT.accent else CT.accentDim)
			.pointerHoverIcon(resizeCursor)
			.onPointerEvent(PointerEventType.Enter) { hovered = true }
			.onPointerEvent(PointerEventType.Exit) { hovered = false }
			.pointerInput(Unit) {
				// A cancelled drag also calls onDragEnd, so the caller always gets a finish
				// signal.
				detectDragGestures(
					onDragEnd = { onDragEnd() },
					onDragCancel = { onDragEnd() },
				) { change, dragAmount ->
					change.consume()
					// Only the x component is passed on, so vertical movement is ignored.
					onDrag(dragAmount.x)
				}
			}
			.pointerInput(Unit) {
				// A second pointerInput lets double-tap detection run alongside the drag detector.
				detectTapGestures(onDoubleTap = { onDoubleClick() })
			},
	)
}
