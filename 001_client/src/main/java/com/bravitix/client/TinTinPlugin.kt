/*
 * Holds one named script's parsed aliases, triggers, timers and variables, plus error messages;
 * every list defaults empty.
 */
package com.bravitix.client

data class TinTinPlugin(
    val name: String,
    val aliases: List<Alias> = emptyList(),
    val triggers: List<Trigger> = emptyList(),
    val timers: List<Timer> = emptyList(),
    val variables: List<Variable> = emptyList(),
    val errors: List<String> = emptyList(),
)
