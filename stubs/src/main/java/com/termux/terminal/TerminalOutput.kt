// Stand-in for the terminal-emulator library's TerminalOutput (no registry reachable here serves
// that library): only the members the client overrides.
package com.termux.terminal

/** Where the emulator sends what it emits (key input, terminal responses) and its events. */
abstract class TerminalOutput {
    /**
     * Unlike the library, this stub has no write(String) helper.
     */
    abstract fun write(data: ByteArray, offset: Int, count: Int)
    abstract fun titleChanged(oldTitle: String?, newTitle: String?)
    abstract fun onCopyTextToClipboard(text: String?)
    abstract fun onPasteTextFromClipboard()
    abstract fun onBell()
    abstract fun onColorsChanged()
}
