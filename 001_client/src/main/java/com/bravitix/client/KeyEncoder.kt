package com.bravitix.client

import kotlin.text.Charsets

/**
 * Map Android keyevents to the byte sequences a remote server expects.
 *
 * Returns null when the keyCode isn't one we recognize.
 */
object KeyEncoder {

    // Android KeyEvent key codes
    private const val KEYCODE_DPAD_UP = 19
    /**
     * Values match the Android KeyEvent constants; changing one silently makes that key return
     * null.
     */
    private const val KEYCODE_DPAD_DOWN = 20
    private const val KEYCODE_DPAD_LEFT = 21
    private const val KEYCODE_DPAD_RIGHT = 22
    private const val KEYCODE_PAGE_UP = 92
    private const val KEYCODE_PAGE_DOWN = 93
    private const val KEYCODE_MOVE_HOME = 122
    private const val KEYCODE_MOVE_END = 123
    private const val KEYCODE_INSERT = 124
    private const val KEYCODE_FORWARD_DEL = 112
    private const val KEYCODE_DEL = 67
    private const val KEYCODE_F1 = 131
    private const val KEYCODE_F2 = 132
    private const val KEYCODE_F3 = 133
    private const val KEYCODE_F4 = 134
    private const val KEYCODE_F5 = 135
    private const val KEYCODE_F6 = 136
    private const val KEYCODE_F7 = 137
    private const val KEYCODE_F8 = 138
    private const val KEYCODE_F9 = 139
    private const val KEYCODE_F10 = 140
    private const val KEYCODE_F11 = 141
    private const val KEYCODE_F12 = 142

    // Arrow keys, normal (CSI, ESC [ X) vs application (VT100 application cursor keys).
    // `applicationCursorKeys` = true means DECCKM was set, so we emit SS3 (ESC O X).
    fun encode(keyCode: Int, applicationCursorKeys: Boolean): ByteArray? {
        return when (keyCode) {
            // Only the four arrows depend on cursor mode; every other key emits the same bytes
            // either way.
            KEYCODE_DPAD_UP    -> if (applicationCursorKeys) esc("OA") else esc("[A")
            KEYCODE_DPAD_DOWN  -> if (applicationCursorKeys) esc("OB") else esc("[B")
            KEYCODE_DPAD_LEFT  -> if (applicationCursorKeys) esc("OD") else esc("[D")
            KEYCODE_DPAD_RIGHT -> if (applicationCursorKeys) esc("OC") else esc("[C")
            // Backspace sends the single byte 127 rather than an escape sequence.
            KEYCODE_DEL        -> byteArrayOf(127)         // DEL for backspace
            KEYCODE_PAGE_UP    -> esc("[5~")
            KEYCODE_PAGE_DOWN  -> esc("[6~")
            KEYCODE_FORWARD_DEL-> esc("[3~")
            KEYCODE_MOVE_HOME  -> esc("[1~")
            KEYCODE_MOVE_END   -> esc("[4~")
            KEYCODE_INSERT     -> esc("[2~")
            // F1 to F4 always use SS3 (ESC O P..S), even when applicationCursorKeys is false.
            KEYCODE_F1         -> esc("OP")
            KEYCODE_F2         -> esc("OQ")
            KEYCODE_F3         -> esc("OR")
            KEYCODE_F4         -> esc("OS")
            // The F5 to F12 codes skip 16 and 22, so F6 is 17 and F11 is 23.
            KEYCODE_F5         -> esc("[15~")
            KEYCODE_F6         -> esc("[17~")
            KEYCODE_F7         -> esc("[18~")
            KEYCODE_F8         -> esc("[19~")
            KEYCODE_F9         -> esc("[20~")
            KEYCODE_F10        -> esc("[21~")
            KEYCODE_F11        -> esc("[23~")
            KEYCODE_F12        -> esc("[24~")
            else -> null
        }
    }

    /**
     * Prefixes ESC (0x1B); for example "[A" becomes the three bytes 1B 5B 41.
     */
    private fun esc(suffix: String): ByteArray = ("\u001B$suffix").toByteArray(Charsets.US_ASCII)
}
