/*
 * Defines the type strings that a WizardAction's type field carries and groups them, with a label
 * and description each, for the wizard's picker. Entry pairs one ID with its display text, Group
 * holds a titled list of entries, and GROUPS lists three groups in which each of the seven ID
 * constants appears exactly once.
 */
package com.bravitix.client

/**
 * Catalogue of action types the wizard offers, grouped for the picker.
 */
object WizardActionType {
    /**
     * WizardAction.toJson writes these strings into a step's JSON, so a saved step keeps the old
     * value if one is renamed.
     */
    const val SEND_COMMAND = "send_command"
    const val SEND_FOCUS = "send_focus"
    const val SEND_TELL = "send_tell"
    const val SEND_CHANNEL = "send_channel"
    const val NOTIFICATION = "notification"
    const val SET_VARIABLE = "set_variable"
    const val INCREMENT_COUNTER = "increment_counter"

    data class Entry(val id: String, val label: String, val description: String)
    data class Group(val title: String, val types: List<Entry>)

    /**
     * Callers iterating GROUPS see groups and entries in declaration order; a new ID constant
     * appears in these lists only once an Entry is added for it.
     */
    val GROUPS: List<Group> = listOf(
        Group(
            title = "Send to MUD",
            types = listOf(
                Entry(SEND_COMMAND, "Send command", "Type any command the way you'd type it in the input bar."),
                Entry(SEND_FOCUS, "Send focus", "Pick a skill from your learned list, send `focus 'skill'`."),
                Entry(SEND_TELL, "Send tell", "Pick a recipient, type a message."),
                Entry(SEND_CHANNEL, "Send to channel", "Pick a channel (OOC, Group, etc.), type a message."),
            ),
        ),
        Group(
            title = "Tell me",
            types = listOf(
                Entry(NOTIFICATION, "Notification", "Pops a system notification with a title and body."),
            ),
        ),
        Group(
            title = "Remember",
            types = listOf(
                Entry(SET_VARIABLE, "Set variable", "Save a value into a session variable."),
                Entry(INCREMENT_COUNTER, "Increment counter", "Bump a counter variable by N (default 1)."),
            ),
        ),
    )
}
