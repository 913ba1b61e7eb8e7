/*
 * Defines the condition type ids that WizardCodeGenerator switches on, plus a list pairing each id
 * with display text.
 */
package com.bravitix.client

/** Supported condition types. */
object WizardConditionType {
    const val VAR_EQUALS  = "var_equals"
    const val VAR_GREATER = "var_greater"
    const val VAR_LESS    = "var_less"

    data class Entry(val id: String, val label: String, val description: String)

    /**
     * Each Entry id reuses a constant above, so each of these three types is one that
     * conditionToTinTin translates. Ids outside them are reported as unsupported.
     */
    val ALL: List<Entry> = listOf(
        Entry(
            id = VAR_EQUALS,
            label = "Variable equals",
            description = "Fire only when a session variable matches a specific value."
        ),
        Entry(
            id = VAR_GREATER,
            label = "Variable greater than",
            description = "Numeric comparison — fire only when the variable is above N."
        ),
        Entry(
            id = VAR_LESS,
            label = "Variable less than",
            description = "Numeric comparison — fire only when the variable is below N."
        )
    )
}
