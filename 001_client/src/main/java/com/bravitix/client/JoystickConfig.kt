package com.bravitix.client

/**
 * Joystick configuration.
 * enabled: false by default. points: eight joystick points numbered 1 to 8 by default.
 */
data class JoystickConfig(
    val enabled: Boolean = false,
    val points: List<JoystickPoint> = (1..8).map { JoystickPoint(it) }
)
