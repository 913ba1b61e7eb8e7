/*
 * Prints log lines to standard output as "[tag] message"; for exceptions it adds the throwable and
 * its stack trace, also on standard output.
 */
package com.bravitix.desktop

import com.bravitix.client.Logger

/** The [Logger] that prints to standard output. */
class PrintlnLogger(override val enabled: Boolean) : Logger {
    override fun log(tag: String, message: String) = println("[$tag] $message")

    override fun logException(tag: String, message: String, throwable: Throwable) {
        println("[$tag] $message: $throwable")
        throwable.printStackTrace(System.out)
    }
}
