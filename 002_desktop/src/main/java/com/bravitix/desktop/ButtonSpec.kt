package com.bravitix.desktop

import androidx.compose.ui.graphics.Color

/**
 * Spec for a quick-button bar entry: the (label, accent colour, click)
 * tuple needed to render it.
 */
internal data class ButtonSpec(
    val label: String,
    val accent: Color?,
    val onClick: () -> Unit,
)
