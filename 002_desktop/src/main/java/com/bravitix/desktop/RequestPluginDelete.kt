/*
 * Click handler that stores a loaded plugin's file path in pendingDelete. When pluginDir is null,
 * it does nothing.
 */
package com.bravitix.desktop

import androidx.compose.runtime.MutableState
import com.bravitix.client.LuaPluginStore
import java.io.File

internal class RequestPluginDelete(
  private val pluginDir: File?,
  private val plugin: LuaPluginStore.LoadedPlugin,
  private val pendingDelete: MutableState<File?>,
) : () -> Unit {
  override fun invoke() {
    pluginDir?.let { pendingDelete.value = File(it, plugin.fileName) }
  }
}
