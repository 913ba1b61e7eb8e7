/*
 * Lists four named shape kinds as plain values, without data or behaviour.
 */
package com.bravitix.desktop

enum class SlotShapeKind { CUT_CHEVRON, ROUNDED, SHARP, PILL }
