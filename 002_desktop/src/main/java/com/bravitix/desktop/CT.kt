package com.bravitix.desktop

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp

/** Access to the active desktop [Theme], held in Compose state so a swap in [setTheme] is observed
 *  by every reader of its colours, shapes and corners. */
object CT {
    /**
     * Until setTheme is called, readers see the cyberpunk theme.
     */
    private val state: MutableState<Theme> = mutableStateOf(Themes.CYBERPUNK)

    val value: Theme get() = state.value

    fun setTheme(t: Theme) {
        state.value = t
    }

    /**
     * Every getter reads the state on each call rather than copying a value, so a composable that
     * reads one is recomposed when setTheme replaces the theme.
     */
    val bgDeep: Color get() = state.value.bgDeep
    val bgChrome: Color get() = state.value.bgChrome
    val bgRaised: Color get() = state.value.bgRaised
    val bgInput: Color get() = state.value.bgInput
    val accent: Color get() = state.value.accent
    val accentDim: Color get() = state.value.accentDim
    val secondary: Color get() = state.value.secondary
    val good: Color get() = state.value.good
    val danger: Color get() = state.value.danger
    val warning: Color get() = state.value.warning
    val textBright: Color get() = state.value.textBright
    val textDim: Color get() = state.value.textDim
    val textMuted: Color get() = state.value.textMuted
    val terminalFg: Color get() = state.value.terminalFg
    val terminalBg: Color get() = state.value.terminalBg
    /** The dim grey of secondary glyphs such as a dialog's close mark. */
    val grey4: Color get() = state.value.textDim
    /** Ordinary body text. */
    val textPrimary: Color get() = state.value.textBright

    val dialogCorner: Dp get() = state.value.dialogCorner
    val buttonCorner: Dp get() = state.value.buttonCorner
    val inputCorner: Dp get() = state.value.inputCorner
    val borderWidth: Dp get() = state.value.borderWidth
    val divThickness: Dp get() = state.value.divThickness

    /**
     * Each access builds a new shape from the current corner, so the result follows a theme swap
     * but is not cached between reads.
     */
    val dialogShape: Shape get() = RoundedCornerShape(state.value.dialogCorner)
    val buttonShape: Shape get() = RoundedCornerShape(state.value.buttonCorner)
    val inputShape: Shape get() = RoundedCornerShape(state.value.inputCorner)
    /**
     * Slot shape depends on both the theme's slot kind and its corner, so either changing yields a
     * different shape.
     */
    val slotShape: Shape get() = state.value.slotShape.toShape(state.value.slotCorner)
}
