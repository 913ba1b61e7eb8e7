/*
 * Holds one chat line with its text timestamp, speaker and channel, plus flags for your own and
 * system messages.
 */
package com.bravitix.client

data class ChatMessage(
    val timestamp: String,
    val speaker: String,
    val text: String,
    val channel: String,
    val isYou: Boolean,
    val isSystem: Boolean
)
