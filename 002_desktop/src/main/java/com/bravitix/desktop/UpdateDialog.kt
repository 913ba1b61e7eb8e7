/*
 * Shows a dialog that asks DesktopUpdater for the newest build, downloads it with a progress bar
 * and, when an install directory exists, hands the zip to DesktopUpdater.stage and ends the
 * process. Four remembered states carry the flow: info and status come from the check, and
 * progress and zip come from the download. The check starts once when the dialog enters
 * composition, and the download and staging start from button clicks. Each job runs on its own
 * named thread and writes these states back. Which buttons and texts appear follows only from
 * which states are set.
 */
package com.bravitix.desktop

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import kotlin.system.exitProcess

/**
 * Check for updates: the newest build against [DesktopBuildInfo], then its download with progress.
 * Staging and relaunch ([DesktopUpdater.stage]) are offered only in an installed Windows program.
 */
@Composable
fun UpdateDialog(onDismiss: () -> Unit) {
    // Stays null unless the check succeeds, so a failed check never offers the Download button.
    var info by remember { mutableStateOf<DesktopUpdater.Info?>(null) }
    var status by remember { mutableStateOf("Checking for updates…") }
    // Null means no download has started or the last one failed; any number both draws the bar and
    // hides the Download button.
    var progress by remember { mutableStateOf<Int?>(null) }
    // Set only by a successful download; with installDir it enables the install button, and
    // without it the warning text appears instead.
    var zip by remember { mutableStateOf<File?>(null) }
    // Read once per dialog; a null here keeps the install button hidden for good and turns a
    // finished download into the warning text.
    val installDir = remember { DesktopUpdater.installDirOrNull() }
    // Network and disk work runs on plain threads, as in ProfileSyncDialog; state is written back
    // from them.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs this once each time the dialog enters composition, so
        // reopening the dialog checks again.
        Thread({
            DesktopUpdater.check()
                .onSuccess {
                    info = it
                    status = "Newest: ${it.versionName} (build ${it.buildNumber}) — " +
                        if (it.isNewer) "newer than this one." else "nothing new."
                }
                .onFailure { status = "Check failed: ${it.message}" }
        }, "update-check").start()
    }
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.width(420.dp).border(CT.borderWidth, CT.accentDim, CT.dialogShape),
            shape = CT.dialogShape,
            color = CT.bgChrome,
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    "Check for updates",
                    color = CT.warning,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text("This one: ${DesktopBuildInfo.DISPLAY}", color = CT.textDim, fontSize = 12.sp)
                Text(status, color = CT.textBright, fontSize = 12.sp)
                progress?.let {
                    // The bar takes a fraction, so a progress of 45 draws 0.45 of its width.
                    LinearProgressIndicator(it / 100f, Modifier.fillMaxWidth(), color = CT.accent)
                    Text("$it %", color = CT.textDim, fontSize = 12.sp)
                }
                if (zip != null && installDir == null) {
                    Text(
                        "Installing runs only from the installed Windows program (BraviTix.exe).",
                        color = CT.warning,
                        fontSize = 12.sp,
                    )
                }
                Row(Modifier.fillMaxWidth(), Arrangement.End) {
                    TextButton(onClick = onDismiss) { Text("Close", color = CT.textPrimary) }
                    // An up-to-date build or a failed check leaves this null and the button out.
                    val newer = info?.takeIf { it.isNewer }
                    // Setting progress to 0 before the thread starts hides this button at once, so
                    // a second click cannot start a second download; only a failure sets it back
                    // to null and brings the button back for a retry.
                    if (newer != null && progress == null) Button(
                        onClick = {
                            progress = 0
                            Thread({
                                // Every download targets the same file name in the JVM temp
                                // directory.
                                DesktopUpdater.download(
                                    newer,
                                    File(System.getProperty("java.io.tmpdir"), "bravitix-update.zip"),
                                ) { progress = it }
                                    .onSuccess {
                                        zip = it
                                        status = "Downloaded: ${it.path}"
                                    }
                                    .onFailure {
                                        // Clearing progress removes the bar and shows the Download
                                        // button again.
                                        progress = null
                                        status = "Download failed: ${it.message}"
                                    }
                            }, "update-download").start()
                        },
                        colors = ButtonDefaults.buttonColors(backgroundColor = CT.accent, contentColor = CT.bgDeep),
                    ) { Text("Download") }
                    // A local copy lets the delegated state smart-cast to non-null for the stage
                    // call inside the click lambda.
                    val z = zip
                    if (z != null && installDir != null) Button(
                        onClick = {
                            Thread({
                                val error = DesktopUpdater.stage(z, installDir)
                                // stage returns null on success, and the process then exits with
                                // status 0 without closing the dialog first; any returned text is
                                // shown and the dialog stays open.
                                if (error == null) exitProcess(0) else status = "Install failed: $error"
                            }, "update-stage").start()
                        },
                        colors = ButtonDefaults.buttonColors(backgroundColor = CT.accent, contentColor = CT.bgDeep),
                    ) { Text("Install and restart") }
                }
            }
        }
    }
}
