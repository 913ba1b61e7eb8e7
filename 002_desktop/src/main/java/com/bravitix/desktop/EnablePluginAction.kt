/*
 * Click handler that re-enables a disabled plugin by renaming its file back, then reloads the
 * session's plugins from the directory.
 */
package com.bravitix.desktop

import androidx.compose.runtime.MutableState
import com.bravitix.client.GameSession
import java.io.File

internal class EnablePluginAction(
  private val pluginDir: File?,
  private val f: File,
  private val session: GameSession,
  private val reloadTick: MutableState<Int>,
) : () -> Unit {
  override fun invoke() {
    pluginDir?.let {
      // Dropping the ".off" suffix re-enables the plugin.
      f.renameTo(File(it, f.name.removeSuffix(".off")))
      session.loadPlugins()
      session.reloadLuaPlugins(it)
      // Incrementing the observed tick makes any composition reading reloadTick recompose.
      reloadTick.value++
    }
  }
}
