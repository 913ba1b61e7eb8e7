/*
 * Lists the optional per-character toggles. Each carries a display label and a one-line
 * description, so settings screens can show them without keeping their own text.
 */
package com.bravitix.client

/**
 * Feature toggles for CK MUD-specific features, each with a display name and description.
 */
enum class GameFeature(val displayName: String, val description: String) {
    /**
     * Stored sets persist each entry by constant name and skip unknown names on load, so renaming
     * or removing a constant silently drops it from saved settings.
     */
    VITALS("Vitals Bars", "Show PL/Ki/Fatigue progress bars"),
    COMBO("Combo History", "Show combo counter and break notifications"),
    OPPONENT_BAR("Opponent Bar", "Show opponent health bar"),
    QUICK_ACTIONS("Quick Actions", "Show fly/land/recall/etc buttons"),
    DEFAULT_CHANNELS("Default Channels", "Detect and log OOC/Chat/Quest/etc"),
    STATS_TAB("Stats Tab", "Show character statistics in drawer"),
    AFFECTS_TAB("Affects Tab", "Show active affects in drawer"),
    ROOM_TAB("Hotbar Tab", "Show the alias hotbar tab in the bottom bar"),
    DRAGONBALL_AUTO_WISH("Dragonball Auto-Wish", "Auto-wish when all 7 dragonballs collected"),
    FLAME_OVERLAY("Only For The Chosen", "Only the chosen will know. If the chosen don't like it, turn it off."),
    DPS_TRACKER("DPS Tracker", "Floating panel showing current and peak damage per second in combat"),
}
