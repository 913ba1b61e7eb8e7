// Stand-in for the terminal-emulator library's TerminalSession and TerminalSessionClient (no
// registry reachable here serves that library): only the members the client overrides.
package com.termux.terminal

/** A session handle; the client runs no local shell, so it carries nothing. */
class TerminalSession

interface TerminalSessionClient {
    fun onTextChanged(changedSession: TerminalSession)
    fun onTitleChanged(changedSession: TerminalSession)
    fun onSessionFinished(finishedSession: TerminalSession)
    fun onCopyTextToClipboard(session: TerminalSession, text: String?)
    fun onPasteTextFromClipboard(session: TerminalSession?)
    fun onBell(session: TerminalSession)
    fun onColorsChanged(session: TerminalSession)
    fun onTerminalCursorStateChange(state: Boolean)
    fun setTerminalShellPid(session: TerminalSession, pid: Int)
    fun getTerminalCursorStyle(): Int?
    fun logError(tag: String?, message: String?)
    fun logWarn(tag: String?, message: String?)
    fun logInfo(tag: String?, message: String?)
    fun logDebug(tag: String?, message: String?)
    fun logVerbose(tag: String?, message: String?)
    fun logStackTraceWithMessage(tag: String?, message: String?, e: Exception?)
    fun logStackTrace(tag: String?, e: Exception?)
}
