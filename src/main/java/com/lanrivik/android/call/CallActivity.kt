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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanrivik.android.LanriVikApp
import com.lanrivik.android.domain.model.CallMode
import com.lanrivik.android.ui.theme.LanriVikTheme
import kotlinx.coroutines.delay

class CallActivity : ComponentActivity() {
    private val viewModel: CallViewModel by viewModels {
        val app = application as LanriVikApp
        CallViewModel.Factory(application, app.appContainer)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CallNotificationHelper.cancelIncoming(this)
        val chatId = intent.getStringExtra("chat_id").orEmpty()
        val callId = intent.getStringExtra("call_id")
        val peerId = intent.getStringExtra("peer_id").orEmpty()
        val peerName = intent.getStringExtra("peer_name").orEmpty()
        val peerAvatarUrl = intent.getStringExtra("peer_avatar_url")
        // A missing or unrecognised mode string falls back to AUDIO instead of throwing.
        val mode = intent.getStringExtra("call_mode")
            ?.let { runCatching { CallMode.valueOf(it) }.getOrNull() }
            ?: CallMode.AUDIO
        val isIncoming = intent.getBooleanExtra("is_incoming", false)
        viewModel.initialize(
            chatId = chatId,
            existingCallId = callId,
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
                var started by remember { mutableStateOf(false) }
                val permissionLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestMultiplePermissions()
                ) { grants ->
                    val allGranted = grants.values.all { it }
                    // The `started` flag keeps beginCall to at most once per composition if the
                    // result callback fires again. An empty grants map counts as all granted,
                    // because all() on no values is true.
                    if (allGranted && !started) {
                        started = true
                        viewModel.beginCall()
                    } else if (!allGranted) {
                        Toast.makeText(
                            this@CallActivity,
                            "Enable microphone/camera permissions in Android settings",
                            Toast.LENGTH_LONG
                        ).show()
                        // Any denied permission ends the call at once rather than continuing
                        // without audio or video.
                        viewModel.endCall(closeImmediately = true)
                    }
                }

                LaunchedEffect(Unit) {
                    val permissions = buildList {
                        add(Manifest.permission.RECORD_AUDIO)
                        // Camera permission is requested only for video calls.
                        if (mode == CallMode.VIDEO) add(Manifest.permission.CAMERA)
                    }
                    permissionLauncher.launch(permissions.toTypedArray())
                }
                LaunchedEffect(uiState.shouldClose) {
                    if (uiState.shouldClose) {
                        // When closing because of an error, wait 1.2 s so the error toast is seen
                        // before the activity finishes.
                        if (!uiState.errorMessage.isNullOrBlank()) delay(1_200)
                        stopService(Intent(this@CallActivity, CallForegroundService::class.java))
                        finish()
                    }
                }
                LaunchedEffect(uiState.errorMessage) {
                    // Trimming means a whitespace-only message shows no toast.
                    val error = uiState.errorMessage?.trim().orEmpty()
                    if (error.isNotBlank()) {
                        Toast.makeText(this@CallActivity, error, Toast.LENGTH_LONG).show()
                    }
                }
                DisposableEffect(uiState.isConnecting, uiState.isActive, uiState.peerName, uiState.mode) {
                    // The service starts only once a call id exists and the call is connecting or
                    // active. It is re-sent when the peer name or mode changes, so its extras
                    // follow the current state.
                    if (uiState.callId != null && (uiState.isConnecting || uiState.isActive)) {
                        startForegroundService(
                            Intent(context, CallForegroundService::class.java)
                                .putExtra("peer_name", uiState.peerName)
                                .putExtra("mode", uiState.mode.name)
                        )
                    }
                    // Nothing is stopped on dispose; the service is stopped only in the
                    // shouldClose path.
                    onDispose { }
                }

                CallScreen(
                    uiState = uiState,
                    onAttachLocalRenderer = viewModel::attachLocalRenderer,
                    onAttachRemoteRenderer = viewModel::attachRemoteRenderer,
                    onToggleMute = viewModel::toggleMute,
                    onToggleVideo = viewModel::toggleVideo,
                    onEnd = { viewModel.endCall() }
                )
            }
        }
    }
}
