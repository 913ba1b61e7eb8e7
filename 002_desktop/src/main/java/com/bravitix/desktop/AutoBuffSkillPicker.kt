/*
 * A Compose dialog that copies the session's known buff skills and current auto-buff choices into
 * local Compose state, then writes each user change straight back to the session and calls
 * saveSettings. The sorted skill list and the checkbox map are built once per session, so skills
 * learned while the dialog is open do not appear until it is rebuilt. The checkbox map only drives
 * what the rows draw, while the session's autoBuffSkills set is what gets saved. The switch, the
 * two bulk buttons and each row update the local state and the session together in the same
 * handler.
 */
package com.bravitix.desktop

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Checkbox
import androidx.compose.material.CheckboxDefaults
import androidx.compose.material.Divider
import androidx.compose.material.Surface
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.bravitix.client.GameSession

/**
 * Auto-Buff skill picker. Lists the buff skills known to the session,
 * sorted case-insensitively, and lets the user check the ones that
 * belong in the session's auto-buff set. Its switch turns auto-buff on
 * (starting the session's checker) or off (stopping it).
 *
 * Every change is persisted via [GameSession.saveSettings].
 */
@Composable
fun AutoBuffSkillPickerDialog(
    session: GameSession,
    onDismiss: () -> Unit,
) {
    // The copy is taken while holding the set's own monitor, then sorted by lowercase form, so for
    // example "Haste", "armor", "Bless" become "armor", "Bless", "Haste".
    val skills = remember(session) {
        synchronized(session.knownBuffSkills) {
            session.knownBuffSkills.toList().sortedBy { it.lowercase() }
        }
    }
    // Each entry's starting value is read from autoBuffSkills only when the map is built, so later
    // changes made to that set from outside this dialog are not reflected in the checkboxes.
    val checks = remember(session, skills) {
        mutableStateMapOf<String, Boolean>().apply {
            for (s in skills) put(s, s in session.autoBuffSkills)
        }
    }

    // The switch reads only this local flag, seeded once from the session, so the change handler
    // must update both this flag and session.autoBuffEnabled.
    var enabled by remember(session) { mutableStateOf(session.autoBuffEnabled) }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier
                .size(width = 480.dp, height = 560.dp)
                .border(CT.borderWidth, CT.accentDim, CT.dialogShape),
            shape = CT.dialogShape,
            color = CT.bgChrome,
        ) {
            Column(
                modifier = Modifier.fillMaxSize().padding(16.dp),
            ) {
                // Header
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "Auto-Buff skill list",
                            color = CT.warning, fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // A blank character name shows as "(guest)", so the subtitle reads
                        // "(guest) — 3 known" when three skills are listed.
                        val name = session.charName.ifBlank { "(guest)" }
                        Text(
                            "$name — ${skills.size} known",
                            color = CT.textDim, fontSize = 11.sp,
                        )
                    }
                    // The session flag is set before the checker is started or stopped, and
                    // saveSettings runs last so the saved settings hold the new value.
                    Switch(
                        checked = enabled,
                        onCheckedChange = { on ->
                            enabled = on
                            session.autoBuffEnabled = on
                            if (on) session.startAutoBuffChecker() else session.stopAutoBuffChecker()
                            session.saveSettings()
                        },
                        colors = SwitchDefaults.colors(checkedThumbColor = CT.accent),
                    )
                    Text("Auto-buff", color = CT.textBright, fontSize = 12.sp)
                    TextButton(onClick = onDismiss) { Text("Close") }
                }

                Spacer(Modifier.height(8.dp))
                Divider(color = CT.accentDim, thickness = 1.dp)
                Spacer(Modifier.height(8.dp))

                // The bulk buttons are drawn only when there is at least one skill; the empty case
                // shows the hint text below instead.
                if (skills.isNotEmpty()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // This adds only the listed skills, so entries already in autoBuffSkills
                        // that are not among the known skills are left as they are.
                        TextButton(onClick = {
                            for (s in skills) { checks[s] = true; session.autoBuffSkills.add(s) }
                            session.saveSettings()
                        }) { Text("Select all") }
                        Spacer(Modifier.width(4.dp))
                        // This removes only the listed skills; any other entries in autoBuffSkills
                        // stay selected and are saved unchanged.
                        TextButton(onClick = {
                            for (s in skills) { checks[s] = false; session.autoBuffSkills.remove(s) }
                            session.saveSettings()
                        }) { Text("Clear all") }
                    }
                    Spacer(Modifier.height(4.dp))
                }

                // The hint box fills the rest of the dialog and centres the message when no buff
                // skill has been recorded.
                if (skills.isEmpty()) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "No skills detected yet.\nConnect and cast a buff to learn it.",
                            color = CT.textDim, fontSize = 12.sp,
                            modifier = Modifier.padding(16.dp),
                        )
                    }
                } else {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Each row is keyed by the skill's name, so its composition follows the
                        // skill itself rather than its position in the list.
                        items(skills, key = { it }) { skill ->
                            AutoBuffSkillRow(skill, checks, session)
                        }
                    }
                }
            }
        }
    }
}

/** One skill with its checkbox; a toggle updates [checks] and the session's auto-buff set, then saves. */
@Composable
internal fun AutoBuffSkillRow(skill: String, checks: SnapshotStateMap<String, Boolean>, session: GameSession) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A skill with no entry in the map reads as null, and the == true check shows it
        // unchecked; toggling it adds the entry.
        Checkbox(
            checked = checks[skill] == true,
            onCheckedChange = { on ->
                checks[skill] = on
                if (on) session.autoBuffSkills.add(skill) else session.autoBuffSkills.remove(skill)
                session.saveSettings()
            },
            colors = CheckboxDefaults.colors(checkedColor = CT.accent, uncheckedColor = CT.textDim),
        )
        Text(skill, color = CT.textBright, fontSize = 13.sp)
    }
}
