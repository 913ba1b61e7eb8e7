package com.bravitix.client

import org.json.JSONObject

/**
 * One step the wizard will append to a script's steps array.
 *
 * Kept as a flat data class (rather than a sealed hierarchy). The
 * `type` string is the single dispatch key; `params` carries its fields.
 */
data class WizardAction(
    /** Identifier; one of the IDs in [WizardActionType]. */
    val type: String,
    /** Type-specific fields encoded as strings. */
    val params: Map<String, String> = emptyMap(),
) {
    /**
     * Output shape is {"type": ..., "params": {...}}, the same shape fromJson reads back.
     */
    fun toJson(): JSONObject {
        val out = JSONObject()
        out.put("type", type)
        out.put("params", JSONObject(params))
        return out
    }

    companion object {
        fun fromJson(json: JSONObject): WizardAction {
            // A missing or non-object "params" becomes an empty map rather than an error.
            val paramsJson = json.optJSONObject("params") ?: JSONObject()
            // Non-string values are stringified by optString, so round-tripping keeps keys but not
            // original JSON types.
            val params = paramsJson.keys().asSequence().associateWith { paramsJson.optString(it, "") }
            return WizardAction(
                type = json.optString("type", ""),
                params = params,
            )
        }
    }
}
