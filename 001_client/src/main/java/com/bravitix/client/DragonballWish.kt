package com.bravitix.client

/**
 * Dragon Ball wish choices: [command] is the wish argument sent to the MUD
 * (empty when disabled) and [displayName] is the label shown to the user.
 */
enum class DragonballWish(val command: String, val displayName: String) {
    /**
     * Its empty command marks that no wish is sent.
     */
    DISABLED("", "Disabled"),
    PL("pl", "PL (+50k)"),
    POWER("power", "Damroll (+1)"),
    AGILITY("agility", "Hitroll (+1)"),
    TOKEN("token", "Token"),
    // Stat-XP wishes.
    STR("str", "Strength XP"),
    /**
     * Several constant names differ from the command string sent; the command is what goes to the
     * MUD.
     */
    SPD("speed", "Speed XP"),
    INT("intel", "Intelligence XP"),
    WIS("wisdom", "Wisdom XP"),
}
