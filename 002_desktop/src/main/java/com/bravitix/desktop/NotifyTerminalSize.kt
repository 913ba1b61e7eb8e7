/*
 * Passes columns, then rows, to the size-change callback.
 */
package com.bravitix.desktop

fun notifyTerminalSize(onTerminalSizeChanged: (Int, Int) -> Unit, cols: Int, rows: Int) {
    onTerminalSizeChanged.invoke(cols, rows)
}
