/*
 * Lists the built-in theme and the saved custom themes, and edits a draft Spec that is applied
 * only when saved. Each save goes through saveAndPick, which stores the draft, selects it with
 * ThemeStore.select and reloads the list. `editing` names the saved theme the draft came from, so
 * a rename removes the old entry. JSON import and export go through a text field: Copy out fills
 * it from the draft, and Copy in parses it and saves the result at once.
 */
package com.bravitix.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Slider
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
import com.bravitix.client.CustomThemeStore
import com.bravitix.client.GameSession

/**
 * Picks the theme (the built-in one or a saved custom one) with [ThemeStore.select]; makes, edits
 * and deletes custom themes through [CustomThemeStore]; copies a theme out or in as its JSON.
 */
@Composable
internal fun ThemesDialog(session: GameSession?, onDismiss: () -> Unit) {
    // Loaded once, then reloaded only after a save or delete made from this dialog.
    var specs by remember { mutableStateOf(CustomThemeStore.loadAll()) }
    // The starting draft has an empty name; brightness, vibrance and glow take the Spec defaults.
    val blank = CustomThemeStore.Spec(
        "",
        bgHue = 230f,
        bgSat = 0.4f,
        accentHue = 190f,
        accentSat = 1f,
        promptHue = 120f,
        promptSat = 0.8f,
    )
    var spec by remember { mutableStateOf(blank) }
    // The saved name the draft was loaded from, or null for a new theme.
    var editing by remember { mutableStateOf<String?>(null) }
    var json by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    fun saveAndPick(s: CustomThemeStore.Spec) {
        // When the draft's name differs from the one being edited, the old entry is deleted, so a
        // rename does not leave two themes behind.
        editing?.takeIf { it != s.name }?.let { CustomThemeStore.delete(it) }
        CustomThemeStore.save(s)
        ThemeStore.select(s.id, session)
        specs = CustomThemeStore.loadAll()
        spec = s; editing = s.name; error = null
    }
    @Composable
    fun sliderRow(
        label: String,
        value: Float,
        range: ClosedFloatingPointRange<Float>,
        set: (Float) -> CustomThemeStore.Spec,
    ) =
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "$label ${"%.2f".format(value)}",
                color = CT.textDim,
                fontSize = 12.sp,
                modifier = Modifier.width(175.dp),
            )
            // Moving a slider only replaces the draft; nothing is applied until Save and use.
            Slider(value, { spec = set(it) }, valueRange = range, modifier = Modifier.weight(1f))
        }
    DraggableDialog(onDismiss, "Themes", initialWidth = 620.dp, initialHeight = 700.dp) {
        Column(Modifier.padding(12.dp).verticalScroll(rememberScrollState())) {
            // "cyberpunk" lacks the custom prefix, so ThemeStore.themeFor returns the built-in
            // theme.
            TextButton(onClick = { ThemeStore.select("cyberpunk", session) }) {
                Text("Cyberpunk (built-in)", color = CT.accent)
            }
            specs.forEach { s ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(
                        onClick = { ThemeStore.select(s.id, session) },
                        Modifier.testTag("theme:${s.name}"),
                    ) { Text(s.name, color = CT.accent) }
                    TextButton(onClick = {
                        spec = s
                        editing = s.name
                        error = null
                    }) { Text("Edit", color = CT.textDim) }
                    // The in-use check compares the derived Theme with the current one by
                    // data-class equality, so another theme with the same colours also counts.
                    // After deleting an in-use theme, the built-in theme is selected.
                    TextButton(onClick = {
                        val inUse = CT.value == ThemeStore.themeFor(s.id)
                        CustomThemeStore.delete(s.name)
                        specs = CustomThemeStore.loadAll()
                        if (inUse) ThemeStore.select("cyberpunk", session)
                    }) { Text("Delete", color = CT.danger) }
                }
            }
            Divider(color = CT.accentDim, modifier = Modifier.padding(vertical = 6.dp))
            Text(
                if (editing == null) "New theme" else "Edit “$editing”",
                color = CT.warning,
                fontSize = 13.sp,
            )
            OutlinedTextField(
                spec.name,
                { spec = spec.copy(name = it) },
                Modifier.fillMaxWidth().testTag("themeName"),
                label = { Text("Name") },
                singleLine = true,
            )
            sliderRow("Background hue", spec.bgHue, 0f..360f) { spec.copy(bgHue = it) }
            sliderRow("Background sat.", spec.bgSat, 0f..1f) { spec.copy(bgSat = it) }
            sliderRow("Accent hue", spec.accentHue, 0f..360f) { spec.copy(accentHue = it) }
            sliderRow("Accent sat.", spec.accentSat, 0f..1f) { spec.copy(accentSat = it) }
            sliderRow("Prompt hue", spec.promptHue, 0f..360f) { spec.copy(promptHue = it) }
            sliderRow("Prompt sat.", spec.promptSat, 0f..1f) { spec.copy(promptSat = it) }
            sliderRow("Brightness", spec.brightness, 0.5f..2f) { spec.copy(brightness = it) }
            sliderRow("Vibrance", spec.vibrance, 0f..1.5f) { spec.copy(vibrance = it) }
            sliderRow("Glow", spec.glow, 0.55f..1f) { spec.copy(glow = it) }
            Row {
                TextButton(
                    onClick = {
                        if (spec.name.isBlank()) {
                            error = "A theme needs a name"
                        } else {
                            // The name is trimmed before saving, so " Dusk " and "Dusk" are stored
                            // as the same theme.
                            saveAndPick(spec.copy(name = spec.name.trim()))
                        }
                    },
                    Modifier.testTag("saveTheme"),
                ) { Text("Save and use", color = CT.accent) }
                TextButton(onClick = {
                    spec = blank
                    editing = null
                    error = null
                }) { Text("New", color = CT.textDim) }
                // Exports the current draft, including unsaved slider changes.
                TextButton(
                    onClick = { json = CustomThemeStore.toJson(spec) },
                    Modifier.testTag("copyOut"),
                ) { Text("Copy out as JSON", color = CT.textDim) }
                TextButton(
                    onClick = {
                        val s = CustomThemeStore.fromJson(json)
                        if (s == null) {
                            error = "That is not a theme's JSON"
                        } else {
                            // Clearing `editing` first keeps saveAndPick from deleting the theme
                            // currently open for editing when the imported theme has another name.
                            editing = null
                            saveAndPick(s)
                        }
                    },
                    Modifier.testTag("copyIn"),
                ) { Text("Copy in from JSON", color = CT.textDim) }
            }
            error?.let { Text(it, color = CT.danger, fontSize = 12.sp) }
            OutlinedTextField(
                json,
                { json = it },
                Modifier.fillMaxWidth().testTag("themeJson"),
                label = { Text("JSON") },
                minLines = 4,
            )
        }
    }
}
