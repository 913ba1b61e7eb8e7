/*
 * Compile-time version constants, with display strings built from the name and build number.
 */
package com.bravitix.desktop

object DesktopBuildInfo {
    const val VERSION_NAME: String = "1.0.78"

    const val VERSION_CODE: Int = 78

    const val DISPLAY: String = "$VERSION_NAME (build $VERSION_CODE)"

    const val DISPLAY_LONG: String = "BraviTix Desktop $VERSION_NAME (build $VERSION_CODE)"
}
