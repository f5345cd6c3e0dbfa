package com.lanrivik.android.call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.lanrivik.android.domain.model.CallMode

/**
 * Keeps the process in the foreground with an ongoing notification while a call is connecting or
 * active. CallActivity starts it again whenever the peer name or mode changes and stops it when the
 * call closes.
 */
class CallForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val peerName = intent?.getStringExtra("peer_name").orEmpty().ifBlank { "Пользователь" }
        val isVideo = intent?.getStringExtra("mode") == CallMode.VIDEO.name
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Звонки", NotificationManager.IMPORTANCE_LOW),
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_outgoing)
            .setContentTitle("Звонок: $peerName")
            .setContentText(if (isVideo) "Видеозвонок" else "Голосовой звонок")
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        return START_NOT_STICKY
    }

    private companion object {
        const val CHANNEL_ID = "ongoing_call"
        const val NOTIFICATION_ID = 4202
    }
}
