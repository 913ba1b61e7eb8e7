package com.bravitix.client

/** Process-wide accessor for the installed NotificationSink;
 *  defaults to NoopNotificationSink until `install` is called. */
object Notifications {
    /**
     * Volatile so a sink installed on one thread is seen by get() on every other.
     */
    @Volatile private var current: NotificationSink = NoopNotificationSink
    /**
     * Replaces any earlier sink; callers that already fetched the old one keep using it.
     */
    fun install(sink: NotificationSink) { current = sink }
    fun get(): NotificationSink = current
}
