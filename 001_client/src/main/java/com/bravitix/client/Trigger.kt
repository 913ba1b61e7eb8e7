/*
 * Pairs a pattern with command text and match flags; the id defaults to a random UUID.
 */
package com.bravitix.client

import java.util.UUID

data class Trigger(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val pattern: String,
    val commands: String,
    val enabled: Boolean,
    val caseSensitive: Boolean,
    val isRegex: Boolean = false
)
