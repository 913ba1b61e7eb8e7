/*
 * Enumerates three transformation states, NONE, SSJ1 and SSJ2, with ordinals in that order.
 */
package com.bravitix.client

enum class TransformationState { NONE, SSJ1, SSJ2 }
