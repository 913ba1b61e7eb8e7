/*
 * Holds one alias record; its id defaults to a fresh random UUID string.
 */
package com.bravitix.client

import java.util.UUID

/**
 * copy() reuses the existing id unless a new one is passed.
 */
data class Alias(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val alias: String,
    val commands: String,
    val enabled: Boolean
)
