package com.bravitix.desktop

import com.bravitix.client.Logger

/**
 * Forwards log() calls to multiple Logger delegates.
 * Each call reaches only the delegates that are enabled.
 */
class CompositeLogger(private val delegates: List<Logger>) : Logger {
	/**
	 * True if at least one delegate is enabled; an empty list gives false.
	 */
	override val enabled: Boolean
		get() = delegates.any { it.enabled }

	/**
	 * Disabled delegates are skipped per call, so toggling one takes effect immediately.
	 */
	override fun log(tag: String, message: String) {
		delegates.forEach { d ->
			if (d.enabled) d.log(tag, message)
		}
	}

	override fun logException(tag: String, message: String, throwable: Throwable) {
		delegates.forEach { d ->
			if (d.enabled) d.logException(tag, message, throwable)
		}
	}
}
