package com.bravitix.desktop

/**
 * Holds an affect name with its duration in seconds.
 */
private data class Affect(val name: String, val seconds: Long)
