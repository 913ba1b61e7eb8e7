package com.bravitix.desktop

/** An edge of the client a pane can be docked at. */
enum class DockSlot { LEFT, RIGHT, TOP, BOTTOM }
