package com.bravitix.client

import org.json.JSONArray
import org.json.JSONObject

/**
 * The full state of the Trigger Wizard for a single trigger, serialisable to and from JSON.
 */
data class WizardTriggerState(
    val version: Int = SCHEMA_VERSION,
    val examples: List<String>,
    val tokens: List<WizardPatternToken>,
    val actions: List<WizardAction>,
    /** Conditions attached to the trigger; empty when none were added. */
    val conditions: List<WizardCondition> = emptyList(),
    /** How multiple conditions combine: "all" (every condition must match) or "any". */
    val conditionLogic: String = "all",
    /** User-chosen name for the trigger. */
    val name: String = "",
    /** Delete the trigger after it fires once. */
    val oneShot: Boolean = false
) {
    /**
     * Every list is written even when empty, so fromJson sees the same keys back; a round trip
     * keeps all fields.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("version", version)
        put("examples", JSONArray(examples))
        put("tokens", JSONArray().apply { tokens.forEach { put(it.toJson()) } })
        // The explicit receiver picks this state's list, because inside apply a bare name would
        // resolve to the JSONArray first.
        put("actions", JSONArray().apply { this@WizardTriggerState.actions.forEach { put(it.toJson()) } })
        put("conditions", JSONArray().apply { this@WizardTriggerState.conditions.forEach { put(it.toJson()) } })
        put("conditionLogic", conditionLogic)
        put("name", name)
        put("oneShot", oneShot)
    }

    companion object {
        const val SCHEMA_VERSION = 1

        /**
         * Parses a wizard state, lenient about missing/optional keys so states saved
         * without some fields still restore.
         */
        fun fromJson(json: JSONObject): WizardTriggerState {
            val examplesArr = json.optJSONArray("examples")
            // A missing or non-array "examples" key yields an empty list; the !! only runs when
            // the range is non-empty, so it never sees null.
            val examples = (0 until (examplesArr?.length() ?: 0)).map { examplesArr!!.getString(it) }
            val tokensArr = json.optJSONArray("tokens")
            val tokens = (0 until (tokensArr?.length() ?: 0)).map {
                WizardPatternToken.fromJson(tokensArr!!.getJSONObject(it))
            }
            val actionsArr = json.optJSONArray("actions")
            val actions = (0 until (actionsArr?.length() ?: 0)).map {
                WizardAction.fromJson(actionsArr!!.getJSONObject(it))
            }
            val condsArr = json.optJSONArray("conditions")
            val conditions = (0 until (condsArr?.length() ?: 0)).map {
                WizardCondition.fromJson(condsArr!!.getJSONObject(it))
            }
            return WizardTriggerState(
                version = json.optInt("version", SCHEMA_VERSION),
                examples = examples,
                tokens = tokens,
                actions = actions,
                conditions = conditions,
                conditionLogic = json.optString("conditionLogic", "all"),
                name = json.optString("name", ""),
                oneShot = json.optBoolean("oneShot", false)
            )
        }
    }
}
