/*
 * Holds one piece of a trigger pattern, a text tagged with a kind, and converts it to and from a
 * JSON object keyed text and kind.
 */
package com.bravitix.client

import org.json.JSONObject

data class WizardPatternToken(
    val text: String,
    val kind: String // one of LITERAL, ME, PLAYER, WORD, NUMBER, ANYTHING
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("text", text)
        put("kind", kind)
    }

    companion object {
        /**
         * The kind field stores these lowercase string values, not the constant names.
         */
        const val LITERAL  = "literal"
        const val ME       = "me"
        const val PLAYER   = "player"
        const val WORD     = "word"
        const val NUMBER   = "number"
        const val ANYTHING = "anything"

        /** The capture kinds paired with their display labels. */
        val CAPTURE_KINDS: List<Pair<String, String>> = listOf(
            ME to "This player (me)",
            PLAYER to "Any player",
            WORD to "Any word",
            NUMBER to "Any number",
            ANYTHING to "Any text"
        )

        /**
         * Missing keys fall back to empty text and the literal kind, so an empty object parses as
         * an empty literal token.
         */
        fun fromJson(json: JSONObject): WizardPatternToken = WizardPatternToken(
            text = json.optString("text", ""),
            kind = json.optString("kind", LITERAL)
        )
    }
}
