package com.bravitix.desktop

/** A channel entry prepared for display. */
internal data class ChannelRow(
    val name: String,
    val visible: Boolean,
    val tracked: Boolean,
    val commandPrefix: String = "",
    val incomingPattern: String = "",
) {
    /** The channel name without its "custom_" prefix, if it has one. */
    val displayName: String
        get() = if (name.startsWith("custom_")) name.removePrefix("custom_") else name
}
