package com.bravitix.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import com.bravitix.client.UserColorStore

/** Speaker colours: distinct hues that stay readable on the dark chat background. */
val SPEAKER_PALETTE: List<Color> = listOf(
    Color(0xFF4FC3F7), Color(0xFFFFB74D), Color(0xFF81C784), Color(0xFFF06292),
    Color(0xFFBA68C8), Color(0xFFFFF176), Color(0xFF4DD0E1), Color(0xFFFF8A65),
    Color(0xFFAED581), Color(0xFF9575CD), Color(0xFFE57373), Color(0xFF90A4AE),
)

/**
 * Wraps `UserColorStore` and exposes a small Compose-friendly API: read a
 * stable color for a speaker, set/clear per-speaker picks, and read the
 * per-host recents strip.
 *
 * Reads/writes go directly to `UserColorStore`, which is the source of truth.
 * A version counter is bumped on every mutation so Compose readers re-render
 * after a pick lands.
 */
class SpeakerPalette(private val host: String) {

    // Bump on every mutation so Compose readers re-render after a pick lands.
    private val version = mutableStateOf(0)

    fun colorFor(speaker: String): Color {
        // Subscribe to version so recomposition fires after setOverride/clearOverride.
        @Suppress("UNUSED_VARIABLE") val v = version.value
        // Blank speakers never reach the store, so they get no assignment or override and always
        // share the first palette slot.
        if (speaker.isBlank()) return SPEAKER_PALETTE[0]
        val override = UserColorStore.getOverrideArgb(host, speaker)
        // Masking to the low 32 bits keeps a negative ARGB Int such as 0xFF112233 from
        // sign-extending into the Long that Color expects.
        if (override != null) return Color(override.toLong() and 0xFFFFFFFFL)
        // The store picks the slot, which is taken to be within 0 until the palette size passed
        // here; a shorter palette would change existing picks.
        return SPEAKER_PALETTE[UserColorStore.assign(host, speaker, SPEAKER_PALETTE.size)]
    }

    /**
     * Records the color in the host's recents as well, so the strip tracks picks; clearing does
     * not touch recents.
     */
    fun setOverride(speaker: String, argb: Int) {
        UserColorStore.setOverrideArgb(host, speaker, argb)
        UserColorStore.addRecentColor(host, argb)
        // Bumped last so readers re-render only after both store writes have landed.
        version.value++
    }

    fun clearOverride(speaker: String) {
        UserColorStore.setOverrideArgb(host, speaker, null)
        version.value++
    }

    fun recents(): List<Int> {
        @Suppress("UNUSED_VARIABLE") val v = version.value
        return UserColorStore.getRecentColors(host)
    }
}
