/*
 * Holds the edited text as a TextFieldValue so the caret and selection persist, and passes each
 * new text to onChange. On every recomposition, the case flag and the query are pushed into the
 * FindReplaceState with the current text, so the matches follow typing. The highlighter then gets
 * those matches and the query length to mark them. Previous and Next only move the selection,
 * while the replace buttons rebuild the text through edit, which sets the caret and reports the
 * change.
 */
package com.bravitix.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material.Checkbox
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravitix.client.FindReplaceState

/**
 * A script body editor: the text coloured by [SyntaxHighlighter], with find / replace through
 * [FindReplaceState] (Previous / Next select the active match; Case matches the letters' case).
 */
@Composable
internal fun ScriptBodyEditor(label: String, text: String, onChange: (String) -> Unit, tag: String) {
    val find = remember { FindReplaceState() }
    // Seeded from text only on first composition; a later text from the caller doesn't reset the
    // field.
    var field by remember { mutableStateOf(TextFieldValue(text)) }
    var query by remember { mutableStateOf("") }
    var replacement by remember { mutableStateOf("") }
    var caseSensitive by remember { mutableStateOf(false) }
    // Runs before anything below reads find.matches or find.active, so the highlighter and the
    // counter see this frame's text.
    find.setCaseSensitive(caseSensitive, field.text)
    find.setQuery(query, field.text)
    fun edit(t: String, caret: Int) { field = TextFieldValue(t, TextRange(caret)); onChange(t) }
    // Selects query.length characters from the match start; e.g. a match at 10 with query "abc"
    // selects the range 10 to 13.
    fun select(at: Int) { field = field.copy(selection = TextRange(at, at + query.length)) }
    Column {
        OutlinedTextField(
            field,
            {
                field = it
                onChange(it.text)
            },
            Modifier.fillMaxWidth().heightIn(min = 100.dp).testTag(tag),
            label = { Text(label) },
            textStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 13.sp),
            visualTransformation = SyntaxHighlighter(
                CT.warning,
                CT.secondary,
                CT.good,
                CT.accent,
                CT.textDim,
                CT.danger,
                find.matches.toList(),
                query.length,
            ),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                query,
                { query = it },
                Modifier.width(160.dp).testTag("find"),
                label = { Text("Find") },
                singleLine = true,
            )
            OutlinedTextField(
                replacement,
                { replacement = it },
                Modifier.width(160.dp).testTag("replace"),
                label = { Text("Replace") },
                singleLine = true,
            )
            // Shows the active match counted from 1, e.g. active 0 with 3 matches gives "1/3"; it
            // is blank when the query is empty.
            Text(
                if (query.isEmpty()) "" else "${find.active + 1}/${find.matches.size}",
                color = CT.textDim,
                fontSize = 11.sp,
            )
            Checkbox(caseSensitive, { caseSensitive = it }, Modifier.testTag("matchCase"))
            Text("Case", color = CT.textDim, fontSize = 11.sp)
            // A null from prev or next leaves the selection as it is.
            TextButton(onClick = { find.prev()?.let(::select) }) { Text("Previous") }
            TextButton(onClick = { find.next()?.let(::select) }) { Text("Next") }
            // A null from replaceActive changes nothing; otherwise the new text is applied with
            // the caret at the returned offset.
            TextButton(
                onClick = { find.replaceActive(field.text, replacement)?.let { (t, c) -> edit(t, c) } },
            ) { Text("Replace") }
            TextButton(
                onClick = { find.replaceAll(field.text, replacement).let { (t, _) -> edit(t, t.length) } },
            ) { Text("Replace all") }
        }
    }
}
