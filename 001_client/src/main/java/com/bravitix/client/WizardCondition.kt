/*
 * Holds one wizard condition as a type string plus string parameters, and converts it to and from
 * JSON.
 */
package com.bravitix.client

import org.json.JSONObject

/**
 * A single data-driven condition. `params` is a free-form map whose keys
 * depend on `type`.
 */
data class WizardCondition(
    val type: String,
    val params: Map<String, String> = emptyMap()
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("type", type)
        put("params", JSONObject(params))
    }

    companion object {
        fun fromJson(json: JSONObject): WizardCondition {
            val paramsJ = json.optJSONObject("params") ?: JSONObject()
            // Values are read with optString, so non-string JSON values come back as text. A
            // missing params object gives an empty map, and a missing type gives an empty string.
            val params = paramsJ.keys().asSequence().associateWith { paramsJ.optString(it, "") }
            return WizardCondition(
                type = json.optString("type", ""),
                params = params
            )
        }
    }
}
