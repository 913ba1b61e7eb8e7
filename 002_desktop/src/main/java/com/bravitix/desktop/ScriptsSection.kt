package com.bravitix.desktop

/** Sections of the scripts workspace. */
enum class ScriptsSection { Aliases, Triggers, Timers, Variables, Plugins, Lua }
