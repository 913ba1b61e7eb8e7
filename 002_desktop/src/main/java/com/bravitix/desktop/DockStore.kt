/*
 * Round-trips each dock slot's pane list through Prefs as comma-separated enum names under a
 * per-character key; a blank character name makes both save and load do nothing.
 */
package com.bravitix.desktop

import com.bravitix.client.Prefs

/** Per-character persistence for the docked-pane layout, one pref per dock slot. */
object DockStore {

    /** Pref key for one dock slot of [charName], including [keySuffix] when it is not empty. */
    private fun key(charName: String, keySuffix: String, slot: DockSlot): String {
        val name = slot.name.lowercase()
        // Example: charName "Hero", an empty suffix and slot LEFT give dock_Hero_left; suffix
        // "alt" gives dock_Hero_alt_left.
        return if (keySuffix.isNotEmpty()) "dock_${charName}_${keySuffix}_$name" else "dock_${charName}_$name"
    }

    fun save(charName: String, keySuffix: String, panels: DockedPanels) {
        if (charName.isBlank()) return
        val prefs = Prefs.get()
        for (slot in DockSlot.values()) {
            prefs.putString(
                key(charName, keySuffix, slot),
                panels.slotFor(slot).joinToString(",") { it.name },
            )
        }
        (prefs as? FileKeyValueStore)?.flush()
    }

    fun load(charName: String, keySuffix: String, panels: DockedPanels) {
        if (charName.isBlank()) return
        val prefs = Prefs.get()
        for (slot in DockSlot.values()) {
            val raw = prefs.getString(key(charName, keySuffix, slot), null) ?: ""
            val list = panels.slotFor(slot)
            // The slot is cleared before parsing, so a missing or blank pref leaves it empty
            // instead of keeping earlier panes.
            list.clear()
            if (raw.isBlank()) continue
            for (token in raw.split(',')) {
                val name = token.trim()
                if (name.isEmpty()) continue
                // Unknown names are skipped, and duplicates are added again.
                DockPaneKind.values().firstOrNull { it.name == name }?.let { list.add(it) }
            }
        }
    }
}
