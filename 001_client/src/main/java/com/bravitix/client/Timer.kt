package com.bravitix.client

import java.util.UUID

/** Single timer entry. */
data class Timer(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val intervalSec: Int,
    val type: String,
    val commands: String,
    var enabled: Boolean = true,
)
