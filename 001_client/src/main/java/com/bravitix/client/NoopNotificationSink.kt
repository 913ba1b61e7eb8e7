package com.bravitix.client

/** Default no-op sink, used until a real sink is installed. */
object NoopNotificationSink : NotificationSink {
    /**
     * Every call is accepted and discarded, so callers need no null checks before a sink is
     * installed.
     */
    override fun sendChannelNotification(
        sessionIndex: Int, charName: String, channel: String, message: String, unreadCount: Int
    ) = Unit
    override fun clearChannelNotification(sessionIndex: Int, channel: String) = Unit
    override fun sendAlertNotification(sessionIndex: Int, charName: String, alertType: String, body: String) = Unit
    override fun sendConnectionStatusNotification() = Unit
}
