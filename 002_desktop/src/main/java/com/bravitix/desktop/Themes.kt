package com.bravitix.desktop

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The built-in themes. */
object Themes {
    /** The default: near-black backgrounds with a cyan accent and a magenta secondary. */
    val CYBERPUNK = Theme(
        bgDeep = Color(0xFF0A0B12),
        bgChrome = Color(0xFF131522),
        bgRaised = Color(0xFF1D2033),
        bgInput = Color(0xFF07080D),
        accent = Color(0xFF00E5FF),
        accentDim = Color(0xFF00707D),
        secondary = Color(0xFFFF2A6D),
        good = Color(0xFF4CD97B),
        danger = Color(0xFFFF5C6C),
        warning = Color(0xFFFFC857),
        textBright = Color(0xFFE6EDF3),
        textDim = Color(0xFF9AA4B2),
        textMuted = Color(0xFF5F6878),
        terminalFg = Color(0xFFE6EDF3),
        terminalBg = Color(0xFF0A0B12),
        dialogCorner = 8.dp,
        buttonCorner = 4.dp,
        inputCorner = 4.dp,
        borderWidth = 1.dp,
        divThickness = 1.dp,
        slotShape = SlotShapeKind.CUT_CHEVRON,
        slotCorner = 8.dp,
    )
}
