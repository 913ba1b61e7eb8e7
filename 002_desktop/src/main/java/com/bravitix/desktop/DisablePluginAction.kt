package com.bravitix.desktop

import androidx.compose.runtime.MutableState
import com.bravitix.client.GameSession
import com.bravitix.client.LuaPluginStore
import java.io.File

/**
 * Click handler that disables a loaded plugin (.tt or .lua), reloads the plugins from the
 * directory and bumps the tick so the list recomposes.
 */
internal class DisablePluginAction(
  private val pluginDir: File?,
  private val plugin: LuaPluginStore.LoadedPlugin,
  private val session: GameSession,
  private val reloadTick: MutableState<Int>,
) : () -> Unit {
  override fun invoke() {
    // With no plugin directory the click does nothing.
    pluginDir?.let {
      // A plugin is disabled by giving its file an ".off" suffix.
      File(it, plugin.fileName).renameTo(File(it, plugin.fileName + ".off"))
      session.loadPlugins()
      session.reloadLuaPlugins(it)
      reloadTick.value++
    }
  }
}
