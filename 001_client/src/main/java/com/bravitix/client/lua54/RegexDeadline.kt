package com.bravitix.client.lua54

/** Marker exception thrown when a regex scan passes its wall-clock deadline. */
internal class RegexDeadline : RuntimeException()
