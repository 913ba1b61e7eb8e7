/*
 * Provides two Compose pieces for command recording: a stop indicator that is shown only while a
 * flag is true, and a modal dialog that turns a list of captured command strings into a new alias.
 * The dialog keeps its own form state (keyword, display name, body, error) across recompositions.
 * On save it checks the keyword, appends an Alias to the session's script engine data, writes that
 * data through ScriptStore.save using the character name and persistence suffix, and then calls
 * onDismiss. Neither piece starts or stops recording itself; the caller supplies the callbacks.
 */
package com.bravitix.desktop

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.bravitix.client.Alias
import com.bravitix.client.GameSession
import com.bravitix.client.ScriptStore

import java.util.UUID

/**
 * Recording indicator. Renders nothing unless [visible]; clicking it
 * calls [onStop] to end the recording.
 */
@Composable
fun RecordingFloatingButton(
    visible: Boolean,
    onStop: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The early return emits no UI at all, so while hidden neither the modifier nor the click
    // handler is applied.
    if (!visible) return
    // Red dot + STOP label on a solid red block.
    Surface(
        color = Color(0xFFB00020),
        shape = RoundedCornerShape(20.dp),
        modifier = modifier
            .clickable { onStop() }
            .border(2.dp, Color(0xFFFF5252), RoundedCornerShape(20.dp))
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp)
        ) {
            Text("●", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // The spacer separates the dot from the STOP label; both texts are fixed and white on
            // the red surface.
            Spacer(Modifier.width(6.dp))
            Text("STOP", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Save the captured commands as an alias. Pre-fills the body with the
 * captured commands (joined by newlines) so the user can tweak before
 * saving. Saving adds a new alias to `scriptEngine.data.aliases` and
 * persists via [ScriptStore].
 */
@Composable
fun SaveRecordingDialog(
    session: GameSession,
    capturedCommands: List<String>,
    title: String = "Save recording as alias",
    onDismiss: () -> Unit
) {
    // These remember calls take no keys, so each value is computed once per time the dialog enters
    // composition; if capturedCommands changes while it stays open, body keeps its first joined
    // text.
    var keyword by remember { mutableStateOf("") }
    var displayName by remember { mutableStateOf("") }
    // Pre-fill body with the captured commands — one per line.
    var body by remember { mutableStateOf(capturedCommands.joinToString("\n")) }
    // A null value means there is no message to show. Only a Save with a blank keyword sets it,
    // and any edit to the keyword clears it.
    var error by remember { mutableStateOf<String?>(null) }

    // usePlatformDefaultWidth = false lets the Surface's fixed 600 by 540 dp size apply in place
    // of the platform's default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            shape = CT.dialogShape,
            color = CT.bgChrome,
            modifier = Modifier
                .size(600.dp, 540.dp)
                .border(CT.borderWidth, CT.accentDim, CT.dialogShape)
        ) {
            Column(Modifier.fillMaxWidth().padding(16.dp)) {
                Text(
                    title,
                    color = CT.warning,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(4.dp))
                // The count is pluralized for every size except one: 1 gives "1 command captured",
                // while 0 or 3 give "0 commands captured" and "3 commands captured".
                Text(
                    "${capturedCommands.size} command${if (capturedCommands.size == 1) "" else "s"} captured",
                    color = CT.textDim,
                    fontSize = 11.sp
                )
                Spacer(Modifier.height(10.dp))

                OutlinedTextField(
                    value = keyword,
                    onValueChange = { keyword = it; error = null },
                    label = { Text("Keyword") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = displayName,
                    onValueChange = { displayName = it },
                    label = { Text("Display name (optional)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(8.dp))
                // The body is saved exactly as typed, with no trim and no split. For example,
                // captured ["look", "north"] is stored as "look\nnorth".
                OutlinedTextField(
                    value = body,
                    onValueChange = { body = it },
                    label = { Text("Body — one command per line") },
                    modifier = Modifier.fillMaxWidth().height(220.dp)
                )

                // The spacer and the message are composed only while an error is set.
                error?.let {
                    Spacer(Modifier.height(6.dp))
                    Text(it, color = CT.danger, fontSize = 12.sp)
                }
                Spacer(Modifier.height(12.dp))
                Row(Modifier.fillMaxWidth(), Arrangement.End, Alignment.Top) {
                    // Cancel closes the dialog without touching the alias list or the store.
                    TextButton(onClick = onDismiss) { Text("Cancel", color = CT.textPrimary) }
                    Spacer(Modifier.width(8.dp))
                    // Steps run in this order. A keyword that is empty or only whitespace sets the
                    // error and keeps the dialog open. Otherwise an enabled Alias is built with a
                    // random UUID id and a trimmed name and keyword, added to the in-memory list,
                    // and the whole script data is saved before the dialog closes. No check for
                    // duplicate keywords is done here.
                    Button(
                        onClick = {
                            if (keyword.isBlank()) { error = "Keyword required"; return@Button }
                            val newAlias = Alias(
                                id = UUID.randomUUID().toString(),
                                name = displayName.trim(),
                                alias = keyword.trim(),
                                commands = body,
                                enabled = true,
                            )
                            session.scriptEngine.data.aliases.add(newAlias)
                            ScriptStore.save(
                                session.charName,
                                session.scriptEngine.data,
                                session.persistenceKeySuffix()
                            )
                            onDismiss()
                        },
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = CT.accent,
                            contentColor = CT.bgDeep
                        )
                    ) { Text("Save") }
                }
            }
        }
    }
}
