package com.lanrivik.android.call

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.lanrivik.android.LanriVikApp
import com.lanrivik.android.domain.model.CallMode
import com.lanrivik.android.domain.model.CallSignalType
import com.lanrivik.android.domain.model.CallStatus
import com.lanrivik.android.ui.components.ProfileAvatar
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
                    onAccept = {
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
                    onDecline = {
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

/**
 * Stateless screen: it keeps no call state and only forwards taps through onAccept and onDecline,
 * so the caller decides what accepting or declining does.
 */
@Composable
private fun IncomingCallScreen(
    peerName: String,
    peerAvatarUrl: String?,
    mode: CallMode,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFFF0F7FD), Color(0xFFDDEBFA))))
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A blank peerName falls back to a different string here than in the title below, so
        // avatar and title can show different names for one caller.
        ProfileAvatar(name = peerName.ifBlank { "iChating" }, url = peerAvatarUrl, size = 116)
        Spacer(Modifier.height(20.dp))
        Text(
            text = peerName.ifBlank { "Пользователь" },
            color = MaterialTheme.colorScheme.onBackground,
            fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.headlineMedium,
        )
        Spacer(Modifier.height(8.dp))
        // Every mode other than VIDEO gets the audio label, so any newly added CallMode would show
        // as an audio call.
        Text(
            text = if (mode == CallMode.VIDEO) "Входящий видеозвонок" else "Входящий аудиозвонок",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(28.dp))
        Button(
            onClick = onAccept,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
        ) { Text("   Принять") }
        Spacer(Modifier.height(12.dp))
        Button(
            onClick = onDecline,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
        ) { Text("   Отклонить") }
    }
}
