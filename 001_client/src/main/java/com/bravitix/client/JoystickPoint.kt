/*
 * Immutable value holding a position, defaulting to 1, with a name and a command string.
 */
package com.bravitix.client

data class JoystickPoint(
    val position: Int = 1,
    val name: String = "",
    val command: String = ""
)
