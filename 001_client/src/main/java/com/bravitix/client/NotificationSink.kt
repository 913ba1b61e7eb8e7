/*
 * Declares the notification calls a platform implements; Notifications holds the installed sink,
 * and NoopNotificationSink, which ignores every call, stands in until install is called.
 */
package com.bravitix.client

/** Abstraction over the platform notification system. */
interface NotificationSink {
    fun sendChannelNotification(
        sessionIndex: Int,
        charName: String,
        channel: String,
        message: String,
        unreadCount: Int
    )
    fun clearChannelNotification(sessionIndex: Int, channel: String)
    fun sendAlertNotification(sessionIndex: Int, charName: String, alertType: String, body: String)
    fun sendConnectionStatusNotification()
}
