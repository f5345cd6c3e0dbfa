package com.lanrivik.android.call

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.lanrivik.android.domain.model.CallMode
import com.lanrivik.android.ui.components.ProfileAvatar
import org.webrtc.SurfaceViewRenderer

/**
 * This screen only renders state and forwards user actions. Each SurfaceViewRenderer is handed to
 * the caller through onAttachLocal or onAttachRemote when it is created.
 */
@Composable
fun CallScreen(
    state: CallUiState,
    onAttachLocal: (org.webrtc.SurfaceViewRenderer) -> Unit,
    onAttachRemote: (org.webrtc.SurfaceViewRenderer) -> Unit,
    onToggleMute: () -> Unit,
    onToggleVideo: () -> Unit,
    onEnd: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFFF1F8FE),
                        Color(0xFFDCEBFA)
                    )
                )
            )
            .padding(20.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(18.dp))
            // A blank peer name shows a fixed label instead of an empty title.
            Text(
                text = state.peerName.ifBlank { "Пользователь" },
                color = MaterialTheme.colorScheme.onBackground,
                fontWeight = FontWeight.ExtraBold,
                style = MaterialTheme.typography.headlineMedium
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = state.statusText,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium
            )

            Spacer(modifier = Modifier.height(20.dp))
            // weight(1f) gives this Box all the height the other children leave, which keeps the
            // button row pinned to the bottom.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                if (state.mode == CallMode.VIDEO) {
                    // The factory runs only when this view first enters composition, so
                    // onAttachRemote gets each new renderer once and is not called again on
                    // recomposition. Switching the mode to audio and back creates a fresh renderer
                    // and calls onAttachRemote again.
                    AndroidView(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color(0xFF0D2035), RoundedCornerShape(26.dp)),
                        factory = { ctx ->
                            SurfaceViewRenderer(ctx).also(onAttachRemote)
                        }
                    )
                } else {
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        shape = RoundedCornerShape(26.dp),
                        color = Color(0xFFE8F2FB)
                    ) {
                        Column(
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // A blank peer name is replaced with a fixed two-letter string, so the
                            // avatar never gets an empty name.
                            ProfileAvatar(
                                name = state.peerName.ifBlank { "IC" },
                                url = state.peerAvatarUrl,
                                size = 120
                            )
                            Spacer(modifier = Modifier.height(18.dp))
                            Text(
                                text = "Аудиозвонок",
                                color = MaterialTheme.colorScheme.onBackground,
                                style = MaterialTheme.typography.titleLarge
                            )
                        }
                    }
                }

                // This is declared after the remote view in the same Box, so the local preview is
                // drawn over the remote video's bottom-end corner. Keep this order, or the preview
                // ends up hidden behind the full-size view.
                if (state.mode == CallMode.VIDEO) {
                    // Like the remote view, onAttachLocal runs once for each renderer created
                    // here, not on each recomposition.
                    AndroidView(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(14.dp)
                            .size(116.dp, 180.dp)
                            .background(Color(0xFF112940), RoundedCornerShape(22.dp)),
                        factory = { ctx ->
                            SurfaceViewRenderer(ctx).also(onAttachLocal)
                        }
                    )
                }
            }

            Spacer(modifier = Modifier.height(18.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                CircleCallButton(
                    active = state.isMuted,
                    onClick = onToggleMute
                ) {
                    Icon(
                        imageVector = if (state.isMuted) Icons.Default.MicOff else Icons.Default.Mic,
                        contentDescription = "Микрофон"
                    )
                }

                // The camera toggle exists only in video mode. An audio call shows just mute and
                // end.
                if (state.mode == CallMode.VIDEO) {
                    // The flag is inverted so the button is highlighted while the camera is off,
                    // matching the mute button, which is highlighted while muted.
                    CircleCallButton(
                        active = !state.isVideoEnabled,
                        onClick = onToggleVideo
                    ) {
                        Icon(
                            imageVector = if (state.isVideoEnabled) Icons.Default.Videocam else Icons.Default.VideocamOff,
                            contentDescription = "Камера"
                        )
                    }
                }

                CircleCallButton(
                    active = true,
                    danger = true,
                    onClick = onEnd
                ) {
                    Icon(imageVector = Icons.Default.CallEnd, contentDescription = "Завершить")
                }
            }
            Spacer(modifier = Modifier.height(10.dp))
        }
    }
}

@Composable
private fun CircleCallButton(
    active: Boolean,
    danger: Boolean = false,
    onClick: () -> Unit,
    content: @Composable () -> Unit
) {
    Surface(
        onClick = onClick,
        modifier = Modifier.size(68.dp),
        shape = CircleShape,
        color = when {
            // danger is checked first, so it wins over active. The end-call button is always red.
            danger -> Color(0xFFDB5656)
            active -> Color(0xFFE3EFFA)
            else -> Color(0xFFF4F9FD)
        },
        tonalElevation = 0.dp,
        shadowElevation = 0.dp
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            content()
        }
    }
}
