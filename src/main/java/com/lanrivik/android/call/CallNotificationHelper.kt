package com.lanrivik.android.call

import android.app.NotificationManager
import android.content.Context

/**
 * Notifications of the call flow.
 */
object CallNotificationHelper {
    /** Id of the incoming-call notification. */
    private const val INCOMING_CALL_NOTIFICATION_ID = 4201

    /** Removes the incoming-call notification once the call is answered or rejected. */
    fun cancelIncoming(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.cancel(INCOMING_CALL_NOTIFICATION_ID)
    }
}
