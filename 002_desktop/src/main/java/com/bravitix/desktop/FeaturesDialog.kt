/*
 * Draws a draggable dialog with one checkbox row per GameFeature, plus a dropdown of
 * DragonballWish values under the auto-wish row. A checkbox change edits the view's mutable set,
 * gives the session a copy, saves it under the character, host and port, may place a stats or
 * affects pane, and then re-checks the wish checker. Picking a wish writes the session's selection
 * and settings and runs the same check. After either kind of change, whether the checker runs
 * follows both the feature flag and the chosen wish.
 */
package com.bravitix.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Checkbox
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravitix.client.DragonballWish
import com.bravitix.client.FeatureStore
import com.bravitix.client.GameFeature

/** Turns each [GameFeature] on or off for the view's character, and picks the auto-wish. */
@Composable
internal fun FeaturesDialog(view: SessionView, onDismiss: () -> Unit) {
    val s = view.session
    // Local copy of the session's wish, kept only so the button label redraws. It is read from the
    // session once, when the dialog first composes, and afterwards changes only through this menu.
    var wish by remember { mutableStateOf(s.autoWishSelection) }
    var wishOpen by remember { mutableStateOf(false) }
    // The auto-wish checker runs only while the feature is on and a wish is chosen.
    fun syncWishChecker() {
        // Both conditions are read from the session, not from local state, so each caller must
        // update the session before calling this, as toggle and the menu item do.
        if (s.isFeatureEnabled(GameFeature.DRAGONBALL_AUTO_WISH) && s.autoWishSelection != DragonballWish.DISABLED) {
            s.startAutoWishChecker()
        } else {
            s.stopAutoWishChecker()
        }
    }
    fun toggle(f: GameFeature, on: Boolean) {
        if (on) view.enabledFeatures.add(f) else view.enabledFeatures.remove(f)
        // The session gets a fresh set from toSet, so later edits to the view's set don't reach it
        // until the next toggle.
        s.enabledFeatures = view.enabledFeatures.toSet()
        FeatureStore.save(s.charName, s.host, s.port, s.enabledFeatures)
        // A pane's feature turned on shows its pane: docked at the right unless it has a slot.
        val pane = mapOf(
            GameFeature.STATS_TAB to DockPaneKind.STATS,
            GameFeature.AFFECTS_TAB to DockPaneKind.AFFECTS,
        )[f]
        // Only switching a feature on places a pane, and only when that pane has no slot yet, so a
        // pane already placed stays where it is; switching off leaves the pane alone.
        if (on && pane != null && view.dockedPanels.slotOf(pane) == null) togglePane(view, pane)
        syncWishChecker()
    }
    DraggableDialog(
        onDismiss,
        "Game features — ${view.displayName}",
        initialWidth = 560.dp,
        initialHeight = 620.dp,
    ) {
        Column(Modifier.padding(12.dp).verticalScroll(rememberScrollState())) {
            GameFeature.values().forEach { f ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        f in view.enabledFeatures,
                        { toggle(f, it) },
                        Modifier.testTag("feature:${f.name}"),
                    )
                    Column {
                        Text(f.displayName, color = CT.textBright, fontSize = 13.sp)
                        Text(f.description, color = CT.textDim, fontSize = 11.sp)
                    }
                }
                // The wish picker shows only under the auto-wish row, whether or not that feature
                // is on.
                if (f == GameFeature.DRAGONBALL_AUTO_WISH) Box(Modifier.padding(start = 48.dp)) {
                    TextButton(onClick = { wishOpen = true }, Modifier.testTag("wish")) {
                        Text("Wish: ${wish.displayName} ▾", color = CT.accent, fontSize = 12.sp)
                    }
                    DropdownMenu(wishOpen, { wishOpen = false }) {
                        DragonballWish.values().forEach { w ->
                            DropdownMenuItem(onClick = {
                                wishOpen = false
                                wish = w
                                s.autoWishSelection = w
                                s.saveSettings()
                                syncWishChecker()
                            }) { Text(w.displayName) }
                        }
                    }
                }
            }
        }
    }
}
