/*
 * Shows two checkboxes whose changes apply at once, with no save button. The prompt gag is written
 * to the session and saved through its own saveSettings. Collapsing blank lines is a global Prefs
 * flag under `pref_collapse_blanks`, which defaults to false.
 */
package com.bravitix.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Checkbox
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.bravitix.client.Prefs

/** Gag the prompt (per character) and collapse blank lines before a prompt (for every session). */
@Composable
internal fun SessionSettingsDialog(view: SessionView, onDismiss: () -> Unit) {
    val s = view.session
    // Both checkboxes start from the stored values read when the dialog first composes.
    var gag by remember { mutableStateOf(s.gagPrompt) }
    var collapse by remember { mutableStateOf(Prefs.get().getBoolean("pref_collapse_blanks", false)) }
    DraggableDialog(
        onDismiss,
        "Session settings — ${view.displayName}",
        initialWidth = 460.dp,
        initialHeight = 240.dp,
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    gag,
                    {
                        // The local state, the session field and the saved settings are updated
                        // together on each toggle.
                        gag = it
                        s.gagPrompt = it
                        s.saveSettings()
                    },
                    Modifier.testTag("gagPrompt"),
                )
                Text("Gag the prompt (show it under the terminal instead)", color = CT.textBright)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    collapse,
                    {
                        collapse = it
                        // Written straight to the shared Prefs, so the setting holds for every
                        // session and not just this view's.
                        Prefs.get().putBoolean("pref_collapse_blanks", it)
                    },
                    Modifier.testTag("collapseBlanks"),
                )
                Text("Collapse blank lines before a prompt", color = CT.textBright)
            }
        }
    }
}
