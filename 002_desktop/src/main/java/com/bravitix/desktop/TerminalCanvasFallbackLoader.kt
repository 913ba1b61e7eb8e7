/*
 * Declares an empty internal class with no members, constructor or behaviour.
 */
package com.bravitix.desktop

internal class TerminalCanvasFallbackLoader
