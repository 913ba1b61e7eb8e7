/*
 * Holds a character's name, password, host and port, with game.example:8500 used when none are
 * given.
 */
package com.bravitix.client

data class Character(
    val name: String,
    val password: String,
    val host: String = "game.example",
    val port: Int = 8500,
    val mudName: String = ""
)
