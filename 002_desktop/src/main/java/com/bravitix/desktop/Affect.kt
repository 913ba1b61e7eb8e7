/*
 * Pairs a name with a Long seconds count as one immutable value.
 */
package com.bravitix.desktop

/**
 * Equality and hashCode compare both name and seconds.
 */
internal data class Affect(val name: String, val seconds: Long)
