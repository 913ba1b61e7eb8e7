package com.bravitix.desktop

/** The dockable panes, each with the name shown for it. */
enum class DockPaneKind(val displayName: String) {
    /**
     * DockStore saves these constant names, not displayName. Renaming one drops it from saved
     * layouts.
     */
    STATS("Stats"),
    TRACKER("Tracker"),
    AFFECTS("Affects");
}
