package com.lanrivik.android.call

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

import com.lanrivik.android.domain.model.CallMode
import com.lanrivik.android.ui.components.ProfileAvatar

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
        ProfileAvatar(name = peerName.ifBlank { "iChating" }, avatarUrl = peerAvatarUrl, size = 116)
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
