/*
 * Builds a desktop right-click menu for selectable text from the text manager that Compose passes
 * in. A clipboard entry appears for each action the manager offers. When the selection is
 * non-blank, three wizard entries follow, and each hands its WizardMode and the selected string to
 * the constructor's callback. ContextMenuArea renders the list around the content.
 */
package com.bravitix.desktop

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.ContextMenuState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.text.TextContextMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Desktop right-click menu on selectable text: standard Copy/Cut/Paste/Select-all,
 * plus "make alias / trigger / channel from selection" actions wired to [onMakeFromSelection].
 */
@OptIn(ExperimentalFoundationApi::class)
class SelectionContextMenu(
    private val onMakeFromSelection: (WizardMode, String) -> Unit
) : TextContextMenu {
    @Composable
    override fun Area(
        textManager: TextContextMenu.TextManager,
        state: ContextMenuState,
        content: @Composable () -> Unit
    ) {
        // The list is built inside a lambda, so it is rebuilt each time the menu opens and reads
        // the current selection. remember only keeps that lambda per text manager and menu.
        val items = remember(textManager, this) {
            {
                buildList {
                    // An action the manager leaves null is left out, not shown disabled.
                    textManager.copy?.let { add(ContextMenuItem("Copy") { it() }) }
                    textManager.cut?.let { add(ContextMenuItem("Cut") { it() }) }
                    textManager.paste?.let { add(ContextMenuItem("Paste") { it() }) }
                    textManager.selectAll?.let { add(ContextMenuItem("Select all") { it() }) }
                    val sel = textManager.selectedText.text
                    if (sel.isNotBlank()) {
                        add(ContextMenuItem("✨ Make alias from selection") { onMakeFromSelection(WizardMode.ALIAS, sel) })
                        add(ContextMenuItem("✨ Make trigger from selection") { onMakeFromSelection(WizardMode.TRIGGER, sel) })
                        add(ContextMenuItem("✨ Make channel from selection") { onMakeFromSelection(WizardMode.CHANNEL, sel) })
                    }
                }
            }
        }
        ContextMenuArea(items = items, state = state, content = content)
    }
}
