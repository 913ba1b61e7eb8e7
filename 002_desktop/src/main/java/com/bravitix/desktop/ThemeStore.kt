package com.bravitix.desktop

import androidx.compose.ui.graphics.Color
import com.bravitix.client.CustomThemeStore
import com.bravitix.client.GameSession
import com.bravitix.client.Prefs

/**
 * Applies the saved theme id with [CT.setTheme]. The id is kept under `ui_theme_id`, and a
 * character's own choice under `ui_theme_id_<char>_<host>_<port>`; a `custom:<name>` id is a
 * [CustomThemeStore] design, anything else (or a design no longer found) is [Themes.CYBERPUNK].
 */
object ThemeStore {
    private const val KEY = "ui_theme_id"

    fun load() = CT.setTheme(themeFor(Prefs.get().getString(KEY, null)))

    /** The character's own id wins over the global one. */
    fun loadFor(session: GameSession) = CT.setTheme(themeFor(
        Prefs.get().getString("${KEY}_${session.charName}_${session.persistenceKeySuffix()}", null)
            ?: Prefs.get().getString(KEY, null)
    ))

    /** Applies [id] and saves it as the global choice and as [session]'s character's own. */
    fun select(id: String, session: GameSession?) {
        // The global id is also written, so characters without their own choice follow the latest
        // pick.
        Prefs.get().putString(KEY, id)
        session?.let { Prefs.get().putString("${KEY}_${it.charName}_${it.persistenceKeySuffix()}", id) }
        CT.setTheme(themeFor(id))
    }

    fun themeFor(id: String?): Theme {
        // A null id, a non-custom id, or a custom design no longer found all give CYBERPUNK.
        val spec = id?.takeIf { it.startsWith(CustomThemeStore.ID_PREFIX) }
            ?.let { CustomThemeStore.find(it.removePrefix(CustomThemeStore.ID_PREFIX)) }
            ?: return Themes.CYBERPUNK
        val p = CustomThemeStore.derive(spec)
        // Only colours come from the design. Corners, border and divider widths and the slot shape
        // always stay CYBERPUNK's.
        return Themes.CYBERPUNK.copy(
            bgDeep = Color(p.bgDeep), bgChrome = Color(p.bgChrome), bgRaised = Color(p.bgRaised),
            bgInput = Color(p.bgInput), accent = Color(p.accent), accentDim = Color(p.accentDim),
            secondary = Color(p.secondary), good = Color(p.good), danger = Color(p.danger),
            warning = Color(p.warning), textBright = Color(p.textBright), textDim = Color(p.textDim),
            textMuted = Color(p.textMuted), terminalFg = Color(p.terminalFg), terminalBg = Color(p.terminalBg),
        )
    }
}
