package com.bravitix.client

/**
 * Pair of joystick configurations for left and right joysticks.
 */
data class JoystickPair(
    val left: JoystickConfig = JoystickConfig(),
    val right: JoystickConfig = JoystickConfig()
)
