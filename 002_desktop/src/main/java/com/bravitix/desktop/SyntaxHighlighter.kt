/*
 * Styles script text for a Compose text field without changing any characters. Each span from
 * ScriptSyntax.tokenize gets a colour by its kind, with directives in bold. Search hits are then
 * painted over the text as bold, tinted spans. Each hit is a start offset in matches, and all hits
 * share the length queryLen. Text longer than 150,000 characters skips tokenizing and gets only
 * the hit spans.
 */
package com.bravitix.desktop

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import com.bravitix.client.ScriptSyntax

/**
 * Desktop-side colorizer for script text.
 * All structural classification lives in :client's [ScriptSyntax]; this file
 * only maps span kinds to Compose [SpanStyle]s and paints search matches.
 */
internal class SyntaxHighlighter(
        private val directiveColor: Color,
        private val braceColor: Color,
        private val varColor: Color,
        private val numberColor: Color,
        private val commentColor: Color,
        private val matchColor: Color,
        private val matches: List<Int>,
        private val queryLen: Int
) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        val builder = AnnotatedString.Builder(raw)
        // The limit is strict: a 150,000-character text is still tokenized, while a
        // 200,000-character paste gets only match spans.
        if (raw.length > 150_000) {
            // Skip syntax spans on very large text; still paint search matches
            // so in-field search finds hits in pathological pastes.
            if (queryLen > 0) {
                for (start in matches) {
                    // Only the end is clamped, so a hit near the end stays inside the text: with
                    // length 10, start 8 and queryLen 5, end becomes 10 rather than 13.
                    val end = (start + queryLen).coerceAtMost(raw.length)
                    builder.addStyle(
                            SpanStyle(
                                    color = matchColor,
                                    fontWeight = FontWeight.Bold,
                                    background = matchColor.copy(alpha = 0.3f)
                            ),
                            start,
                            end
                    )
                }
            }
            // Only styles are added and no characters are inserted or removed, so Identity offset
            // mapping keeps the caret and selection positions aligned with the raw text.
            return TransformedText(builder.toAnnotatedString(), OffsetMapping.Identity)
        }

        for (span in ScriptSyntax.tokenize(raw)) {
            val color =
                when (span.kind) {
                    ScriptSyntax.Kind.DIRECTIVE -> directiveColor
                    ScriptSyntax.Kind.BRACE -> braceColor
                    ScriptSyntax.Kind.VAR -> varColor
                    ScriptSyntax.Kind.NUMBER -> numberColor
                    ScriptSyntax.Kind.COMMENT -> commentColor
                }
            // Every other kind is given normal weight explicitly.
            val weight = if (span.kind == ScriptSyntax.Kind.DIRECTIVE) FontWeight.Bold else FontWeight.Normal
            builder.addStyle(SpanStyle(color = color, fontWeight = weight), span.start, span.end)
        }

        // Match spans are added after all syntax spans, and a queryLen of 0 adds none even when
        // matches is non-empty.
        if (queryLen > 0) {
            for (start in matches) {
                val end = (start + queryLen).coerceAtMost(raw.length)
                builder.addStyle(
                        SpanStyle(
                                color = matchColor,
                                fontWeight = FontWeight.Bold,
                                background = matchColor.copy(alpha = 0.3f)
                        ),
                        start,
                        end
                )
            }
        }

        return TransformedText(builder.toAnnotatedString(), OffsetMapping.Identity)
    }
}
