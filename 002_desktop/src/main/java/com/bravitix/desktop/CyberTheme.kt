/*
 * Maps each SlotShapeKind to a Compose Shape, using the given corner size.
 */
package com.bravitix.desktop

import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

fun SlotShapeKind.toShape(corner: Dp): Shape = when (this) {
	// Only the top-start and bottom-end corners are cut.
	SlotShapeKind.CUT_CHEVRON -> CutCornerShape(topStart = corner, bottomEnd = corner)
	SlotShapeKind.ROUNDED -> RoundedCornerShape(corner)
	SlotShapeKind.SHARP -> RoundedCornerShape(0.dp)
	// 50 is a percentage, which fully rounds the short sides.
	SlotShapeKind.PILL -> RoundedCornerShape(50)
}
