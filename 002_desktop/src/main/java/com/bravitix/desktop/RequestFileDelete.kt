/*
 * Click handler that marks a file for deletion by storing it in pendingDelete, without deleting
 * anything.
 */
package com.bravitix.desktop

import androidx.compose.runtime.MutableState
import java.io.File

internal class RequestFileDelete(
  private val f: File,
  private val pendingDelete: MutableState<File?>,
) : () -> Unit {
  override fun invoke() {
    pendingDelete.value = f
  }
}
