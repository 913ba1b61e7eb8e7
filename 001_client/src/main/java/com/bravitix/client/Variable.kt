/*
 * Pairs a name with a value; the id defaults to a random UUID string.
 */
package com.bravitix.client

import java.util.UUID

data class Variable(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val value: String
)
