package com.bravitix.desktop

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** The colours, corners and slot shape of one desktop look, read through [CT]. */
data class Theme(
    val bgDeep: Color,
    val bgChrome: Color,
    val bgRaised: Color,
    val bgInput: Color,
    val accent: Color,
    val accentDim: Color,
    val secondary: Color,
    val good: Color,
    val danger: Color,
    val warning: Color,
    val textBright: Color,
    val textDim: Color,
    val textMuted: Color,
    /** The held-back prompt line's colour. */
    val terminalFg: Color,
    /** The terminal's background. */
    val terminalBg: Color,
    val dialogCorner: Dp,
    val buttonCorner: Dp,
    val inputCorner: Dp,
    val borderWidth: Dp,
    val divThickness: Dp,
    val slotShape: SlotShapeKind,
    val slotCorner: Dp,
)
