/*
 * Runs one call screen. It reads call parameters from the launching Intent and hands them to
 * CallViewModel, then asks for microphone permission (and camera permission for video) before
 * starting the call. The view model's UI state drives side effects: a foreground service while the
 * call is connecting or active, error toasts, and finishing the activity once closeAfter is set.
 * CallScreen draws that state and sends renderer views and button presses back to the view model.
 * In video mode it shows the remote and local WebRTC renderers, and in audio mode it shows an
 * avatar card.
 */
package com.lanrivik.android.call

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanrivik.android.LanriVikApp
import com.lanrivik.android.domain.model.CallMode
import com.lanrivik.android.ui.components.ProfileAvatar
import com.lanrivik.android.ui.theme.LanriVikTheme
import kotlinx.coroutines.delay
import org.webrtc.SurfaceViewRenderer

class CallActivity : ComponentActivity() {
    /**
     * The Factory receives the Application and the app container, and the cast assumes the
     * application object is a LanriVikApp.
     */
    private val viewModel: CallViewModel by viewModels {
        val app = application as LanriVikApp
        CallViewModel.Factory(application, app.appContainer)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every onCreate, so it also runs when the activity is recreated.
        CallNotificationHelper.cancelIncoming(this)
        // Missing string extras become empty strings, except callId and peerAvatarUrl, which stay
        // nullable.
        val chatId = intent.getStringExtra("chat_id").orEmpty()
        val callId = intent.getStringExtra("call_id")
        val peerId = intent.getStringExtra("peer_id").orEmpty()
        val peerName = intent.getStringExtra("peer_name").orEmpty()
        val peerAvatarUrl = intent.getStringExtra("peer_avatar_url")
        // An absent or unrecognised call_mode falls back to AUDIO: "VIDEO" gives CallMode.VIDEO,
        // while "video" makes valueOf throw, runCatching yields null, and AUDIO is used.
        val mode = intent.getStringExtra("call_mode")
            ?.let { runCatching { CallMode.valueOf(it) }.getOrNull() }
            ?: CallMode.AUDIO
        val isIncoming = intent.getBooleanExtra("is_incoming", false)
        // The viewModels delegate keeps the same view model across configuration changes, so
        // initialize can reach an already initialised instance; how it handles a repeat is decided
        // inside CallViewModel.
        viewModel.initialize(
            chatId = chatId,
            callId = callId,
            peerId = peerId,
            peerName = peerName,
            peerAvatarUrl = peerAvatarUrl,
            mode = mode,
            isIncoming = isIncoming
        )

        setContent {
            LanriVikTheme(darkTheme = false) {
                val uiState by viewModel.uiState.collectAsStateWithLifecycle()
                val context = LocalContext.current
                // Held with remember rather than rememberSaveable, so it prevents a second
                // beginCall only within the current composition.
                var started by remember { mutableStateOf(false) }
                val permissionLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestMultiplePermissions()
                ) { grants ->
                    val allGranted = grants.values.all { it }
                    if (allGranted && !started) {
                        started = true
                        viewModel.beginCall()
                    } else if (!allGranted) {
                        Toast.makeText(
                            this@CallActivity,
                            "Enable microphone/camera permissions in Android settings",
                            Toast.LENGTH_LONG
                        ).show()
                        viewModel.endCall(closeAfter = true)
                    }
                }

                // Keyed on Unit, so the request is launched once each time this composition
                // starts, including after recreation.
                LaunchedEffect(Unit) {
                    val permissions = buildList {
                        add(Manifest.permission.RECORD_AUDIO)
                        // Uses the mode parsed from the Intent, not uiState.mode, to decide
                        // whether CAMERA is requested.
                        if (mode == CallMode.VIDEO) add(Manifest.permission.CAMERA)
                    }
                    permissionLauncher.launch(permissions.toTypedArray())
                }
                // Re-runs whenever closeAfter changes. When it is true and there is an error, it
                // waits 1.2 s so the error toast can be read, then stops the foreground service
                // and finishes.
                LaunchedEffect(uiState.closeAfter) {
                    if (uiState.closeAfter) {
                        if (!uiState.errorMessage.isNullOrBlank()) delay(1_200)
                        stopService(Intent(this@CallActivity, CallForegroundService::class.java))
                        finish()
                    }
                }
                // Whitespace-only messages show nothing because of the trim, and because the
                // effect is keyed on the message, the same text arriving twice in a row shows only
                // once.
                LaunchedEffect(uiState.errorMessage) {
                    val error = uiState.errorMessage?.trim().orEmpty()
                    if (error.isNotBlank()) {
                        Toast.makeText(this@CallActivity, error, Toast.LENGTH_LONG).show()
                    }
                }
                // Re-runs when the connecting or active flag, peer name or mode changes. Each run
                // that has a callId and an ongoing call calls startForegroundService again with
                // the current peer name and mode; callId itself is not a key.
                DisposableEffect(uiState.isConnecting, uiState.isActive, uiState.peerName, uiState.mode) {
                    if (uiState.callId != null && (uiState.isConnecting || uiState.isActive)) {
                        startForegroundService(
                            Intent(context, CallForegroundService::class.java)
                                .putExtra("peer_name", uiState.peerName)
                                .putExtra("mode", uiState.mode.name)
                        )
                    }
                    // Nothing is stopped on dispose; the service is stopped only in the
                    // closeAfter path.
                    onDispose { }
                }

                // Renderer attachment and toggles are passed as method references, while End calls
                // endCall with its default arguments.
                CallScreen(
                    state = uiState,
                    onAttachLocal = viewModel::attachLocalRenderer,
                    onAttachRemote = viewModel::attachRemoteRenderer,
                    onToggleMute = viewModel::toggleMute,
                    onToggleVideo = viewModel::toggleVideo,
                    onEnd = { viewModel.endCall() }
                )
            }
        }
    }
}

@Composable
fun CallScreen(
    state: CallUiState,
    onAttachLocal: (SurfaceViewRenderer) -> Unit,
    onAttachRemote: (SurfaceViewRenderer) -> Unit,
    onToggleMute: () -> Unit,
    onToggleVideo: () -> Unit,
    onEnd: () -> Unit
) {
    // The 20 dp padding applies inside the gradient, so the gradient fills the whole screen and
    // the content is inset.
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
            // A blank peerName shows a fixed placeholder name instead.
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
            // weight(1f) gives this media area all the height left after the texts, spacers and
            // button row.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                if (state.mode == CallMode.VIDEO) {
                    // The factory runs only when the view is first created, so onAttachRemote gets
                    // each new SurfaceViewRenderer once and later recompositions reuse it.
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
                            // A blank peerName passes "IC" to the avatar instead.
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

                // Declared after the remote view in the same Box, so the 116×180 dp local preview
                // is drawn on top of it at the bottom-end corner with 14 dp inset.
                if (state.mode == CallMode.VIDEO) {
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
                // active follows isMuted, so the button takes the highlighted colour while the
                // microphone is muted.
                CircleCallButton(
                    active = state.isMuted,
                    onClick = onToggleMute
                ) {
                    Icon(
                        imageVector = if (state.isMuted) Icons.Default.MicOff else Icons.Default.Mic,
                        contentDescription = "Микрофон"
                    )
                }

                if (state.mode == CallMode.VIDEO) {
                    // active is inverted here, so the button is highlighted while the camera is
                    // off.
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

                // Always passes danger = true, so the end button is the only one that uses the red
                // colour.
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
    // danger is checked before active: the end button passes both and gets red, a muted mic gets
    // the highlight colour, and any other button gets the idle colour.
    Surface(
        onClick = onClick,
        modifier = Modifier.size(68.dp),
        shape = CircleShape,
        color = when {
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
