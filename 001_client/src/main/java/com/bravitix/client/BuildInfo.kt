package com.bravitix.client

/**
 * Single source of truth for displayed version strings.
 *
 * Update BOTH fields together:
 *  - [VERSION_NAME] is the human-readable string shown to users.
 *    Pattern is `MAJOR.MINOR`.
 *  - [VERSION_CODE] is the integer build number.
 */
object BuildInfo {
    /**
     * DISPLAY and DISPLAY_LONG are compile-time constants built from these, so they change only on
     * rebuild.
     */
    const val VERSION_NAME = "1.650"
    const val VERSION_CODE = 755

    /** "1.650 (build 755)" — for UI labels that want both. */
    const val DISPLAY = "$VERSION_NAME (build $VERSION_CODE)"

    /** "BraviTix 1.650 (build 755)" — for window titles / about text. */
    const val DISPLAY_LONG = "BraviTix $DISPLAY"
}
