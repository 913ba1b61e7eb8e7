package com.bravitix.client

/**
 * One branch of an if/else chain: an optional condition and its body.
 */

data class IfClause(val cond: String?, val body: String)
