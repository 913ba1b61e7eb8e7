/*
 * Draws the feature-gated strips around the terminal: vital bars and a combo line above it, button
 * bars under the input, and overlays on top. Each part checks view.isFeatureEnabled on every
 * composition and reads string values from view.msdp. Missing or non-numeric values fall back to
 * zero instead of failing. Hotbar aliases and DPS figures come through polled every half second,
 * since no state announces them.
 */
package com.bravitix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravitix.client.GameFeature
import com.bravitix.client.TransformationState

/** The bars above the terminal: VITALS, OPPONENT_BAR and COMBO, from the view's MSDP values. */
@Composable
internal fun FeatureBars(view: SessionView) {
    val m = view.msdp
    // The three vitals share the row in equal widths.
    if (view.isFeatureEnabled(GameFeature.VITALS)) Row(Modifier.fillMaxWidth().testTag("vitals")) {
        VitalBar("PL", m["POWERLEVEL"], m["POWERLEVEL_MAX"], CT.good)
        VitalBar("Ki", m["KI"], m["KI_MAX"], CT.accent)
        VitalBar("Fatigue", m["FATIGUE"], m["FATIGUE_MAX"], CT.warning)
    }
    val opponent = m["OPPONENT_NAME"].orEmpty()
    // The opponent bar appears only while OPPONENT_NAME is not blank.
    if (view.isFeatureEnabled(GameFeature.OPPONENT_BAR) && opponent.isNotBlank()) Row(Modifier.fillMaxWidth()) {
        VitalBar(opponent, m["OPPONENT_HEALTH"], m["OPPONENT_HEALTH_MAX"], CT.danger)
    }
    if (view.isFeatureEnabled(GameFeature.COMBO)) {
        // Blank pieces are dropped, so "a,,b" counts 2 and a missing history counts 0.
        val combo = m["COMBO_HISTORY"].orEmpty().split(',').filter { it.isNotBlank() }
        // A history that got shorter is a broken combo: a note in the terminal tells of it.
        val prev = remember(view) { mutableStateOf(combo.size) }
        // prev starts at the first size seen, so the first composition raises no note. Only a
        // change of length is checked, so a history that changes entries at the same length gives
        // no note.
        LaunchedEffect(view, combo.size) {
            if (combo.size < prev.value) view.note("Combo broken at ${prev.value}!")
            prev.value = combo.size
        }
        if (combo.isNotEmpty()) Text(
            "Combo ×${combo.size}: ${combo.joinToString(" › ")}",
            color = CT.secondary,
            fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = 6.dp).testTag("combo"),
        )
    }
}

@Composable
private fun RowScope.VitalBar(label: String, value: String?, max: String?, color: Color) {
    val v = value?.toLongOrNull() ?: 0L
    // A missing, non-numeric or non-positive max falls back to the value itself, and to at least
    // 1, so the division cannot be by zero. Value 500 with no max reads "500/500" and a full bar.
    val mx = max?.toLongOrNull()?.takeIf { it > 0 } ?: v.coerceAtLeast(1)
    Column(Modifier.weight(1f).padding(horizontal = 6.dp, vertical = 2.dp)) {
        Text("$label ${"%,d".format(v)}/${"%,d".format(mx)}", color = CT.textDim, fontSize = 11.sp)
        // Progress is clamped, so a negative value draws empty and one above max draws full.
        LinearProgressIndicator(
            progress = (v.toFloat() / mx).coerceIn(0f, 1f),
            color = color,
            backgroundColor = CT.bgRaised,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** The button bars under the input line: QUICK_ACTIONS and the ROOM_TAB alias hotbar. */
@Composable
internal fun ButtonBars(view: SessionView) {
    // The five commands are sent exactly as written.
    if (view.isFeatureEnabled(GameFeature.QUICK_ACTIONS)) ButtonBar(
        listOf("fly", "land", "recall", "rest", "score").map { c ->
            ButtonSpec(c, null) { runInput(view, c) }
        },
        "quick",
    )
    if (view.isFeatureEnabled(GameFeature.ROOM_TAB)) {
        // Only enabled aliases appear. A button shows the alias's name, or the alias text when the
        // name is blank, and sends the alias text.
        val aliases = polled(view) { view.session.scriptEngine.data.aliases.filter { it.enabled } }.value
        ButtonBar(
            aliases.map { a ->
                ButtonSpec(a.name.ifBlank { a.alias }, CT.secondary) { runInput(view, a.alias) }
            },
            "hotbar",
        )
    }
}

@Composable
private fun ButtonBar(buttons: List<ButtonSpec>, tag: String) {
    Row(
        Modifier.fillMaxWidth().background(CT.bgChrome).padding(2.dp).testTag(tag),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Only the hotbar can reach this, since the quick bar always holds five buttons.
        if (buttons.isEmpty()) Text(
            "Hotbar: no aliases yet",
            color = CT.textMuted,
            fontSize = 12.sp,
            modifier = Modifier.padding(6.dp),
        )
        buttons.forEach { b ->
            OutlinedButton(onClick = b.onClick, shape = CT.buttonShape) {
                Text(b.label, color = b.accent ?: CT.accent, fontSize = 12.sp)
            }
        }
    }
}

/** Over the terminal: the FLAME_OVERLAY placeholder and the DPS_TRACKER floating panel. */
@Composable
internal fun BoxScope.FeatureOverlays(view: SessionView) {
    // The flame shows only while the transformation is something other than NONE.
    if (view.isFeatureEnabled(GameFeature.FLAME_OVERLAY) && view.transformation != TransformationState.NONE) {
        // A placeholder for the missing flame art: one solid translucent shape, stronger for SSJ2.
        val flame = if (view.transformation == TransformationState.SSJ2) Color(0x66FFD000) else Color(0x33FF6A00)
        Box(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().fillMaxHeight(0.15f)
                .background(flame, CT.slotShape).testTag("flame"),
        )
    }
    // The DPS panel shows the same snapshot values as the tracker pane, polled separately.
    if (view.isFeatureEnabled(GameFeature.DPS_TRACKER)) {
        val s = polled(view) { view.session.damageTracker.snapshot() }.value
        Text(
            "DPS ${"%,d".format(s.currentDps)}  peak ${"%,d".format(s.peakDps)}",
            color = CT.warning,
            fontSize = 12.sp,
            modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)
                .background(CT.bgRaised, CT.slotShape)
                .border(CT.borderWidth, CT.accentDim, CT.slotShape)
                .padding(6.dp).width(180.dp).testTag("dps"),
        )
    }
}
