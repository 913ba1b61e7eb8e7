package com.bravitix.client

/**
 * Callbacks a session pushes to its UI. Every member except onTransformationChanged must be
 * implemented.
 */
interface SessionUiListener {
    fun onConnected()
    fun onDisconnected()
    fun onReconnectStatus(secondsLeft: Int?)
    fun onLine(line: String)
    fun onMsdp(data: Map<String, String>)
    fun onTimerStateChanged()

    /** A line arrived from a chat channel. [message] is the chat
     *  content as the server formats it. */
    fun onChannelMessage(channel: String, message: String)

    /** A fresh prompt line arrived. */
    fun onPromptUpdated(prompt: String)

    /** Server delivered a mailbox note. */
    fun onNoteReceived(text: String)

    /** Transformation state changed. */
    fun onTransformationChanged(state: TransformationState) {}
}
