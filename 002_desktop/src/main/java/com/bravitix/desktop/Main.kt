package com.bravitix.desktop

import androidx.compose.ui.window.application

/** Starts the desktop program. */
fun main() = application(content = DesktopContent.applicationContent)
