/*
 * Composable row for a disabled plugin file that shows its name without the ".off" suffix, an
 * enable control and a delete control. Clicking enable runs EnablePluginAction, which renames the
 * file and reloads plugins. Clicking the trash icon only records the file in pendingDelete.
 */
package com.bravitix.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravitix.client.GameSession
import java.io.File

internal class PluginRow(
  private val pluginDir: File?,
  private val f: File,
  private val session: GameSession,
  private val reloadTick: MutableState<Int>,
  private val pendingDelete: MutableState<File?>,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    Row(
      modifier = Modifier.fillMaxWidth().padding(10.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Weight 1f gives the name all remaining width, so the two controls sit at the right end.
      Text(
        text = f.name.removeSuffix(".off"),
        color = CT.textMuted,
        fontSize = 13.sp,
        modifier = Modifier.weight(1f),
      )
      // The enable handler is remembered with pluginDir, f and session as keys. reloadTick is not
      // a key, so a new reloadTick instance alone does not rebuild the handler.
      Text(
        text = "⏻ OFF — click to enable",
        color = CT.textDim,
        fontSize = 10.sp,
        modifier =
          Modifier.clickable(
            onClick =
              remember(pluginDir, f, session) { EnablePluginAction(pluginDir, f, session, reloadTick) }
          ),
      )
      // The delete handler is remembered per file and only sets pendingDelete. It deletes nothing
      // itself.
      Text(
        text = "🗑",
        color = CT.danger,
        fontSize = 12.sp,
        modifier =
          Modifier.clickable(onClick = remember(f) { RequestFileDelete(f, pendingDelete) })
            .padding(horizontal = 8.dp),
      )
    }
  }
}
