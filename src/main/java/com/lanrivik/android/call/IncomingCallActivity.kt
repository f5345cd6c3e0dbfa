package com.lanrivik.android.call

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import com.lanrivik.android.LanriVikApp
import com.lanrivik.android.domain.model.CallMode
import com.lanrivik.android.domain.model.CallSignalType
import com.lanrivik.android.domain.model.CallStatus
import com.lanrivik.android.ui.theme.LanriVikTheme
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.Instant

/**
 * Pantalla de llamada entrante, visible también sobre la pantalla de bloqueo.
 * Al aceptar abre la llamada; al rechazar marca la llamada como rechazada y
 * envía la señal REJECT al otro participante.
 */
class IncomingCallActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These window flags exist only from API 27. On older versions the screen may stay locked
        // or dark.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        // Missing extras become empty strings rather than null, so the calls below always receive
        // a value.
        val callId = intent.getStringExtra("call_id").orEmpty()
        val chatId = intent.getStringExtra("chat_id").orEmpty()
        val peerId = intent.getStringExtra("peer_id").orEmpty()
        val peerName = intent.getStringExtra("peer_name").orEmpty()
        val peerAvatarUrl = intent.getStringExtra("peer_avatar_url")
        // An absent or unknown mode name falls back to AUDIO instead of throwing from valueOf.
        val mode = intent.getStringExtra("call_mode")
            ?.let { runCatching { CallMode.valueOf(it) }.getOrNull() }
            ?: CallMode.AUDIO

        setContent {
            LanriVikTheme(false) {
                IncomingCallScreen(
                    peerName = peerName,
                    peerAvatarUrl = peerAvatarUrl,
                    mode = mode,
                    onAnswer = {
                        CallNotificationHelper.cancelIncoming(this)
                        startActivity(
                            CallIntentFactory.incomingIntent(
                                context = this,
                                callId = callId,
                                chatId = chatId,
                                peerId = peerId,
                                peerName = peerName,
                                peerAvatarUrl = peerAvatarUrl,
                                mode = mode,
                            )
                                .addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK or
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP,
                                ),
                        )
                        finish()
                    },
                    onReject = {
                        val app = application as LanriVikApp
                        lifecycleScope.launch {
                            // If the status update throws, REJECT is never sent. Any failure is
                            // swallowed, so the notification is still cancelled and the screen
                            // still closes.
                            runCatching {
                                app.appContainer.callRepository.updateCallStatus(
                                    callId = callId,
                                    status = CallStatus.REJECTED,
                                    endedAt = Instant.now().toString(),
                                )
                                app.appContainer.callRepository.sendSignal(
                                    callId = callId,
                                    chatId = chatId,
                                    type = CallSignalType.REJECT,
                                    payload = buildJsonObject { put("targetId", peerId) },
                                )
                            }
                            // This runs after both repository calls return or fail, so the
                            // activity stays open while they are in progress.
                            CallNotificationHelper.cancelIncoming(this@IncomingCallActivity)
                            finish()
                        }
                    },
                )
            }
        }
    }
}
