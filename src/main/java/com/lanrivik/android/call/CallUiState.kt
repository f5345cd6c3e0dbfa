package com.lanrivik.android.call

import com.lanrivik.android.domain.model.CallMode

/**
 * Everything the call screen shows. callId is null until an outgoing call row exists; closeAfter
 * tells CallActivity to stop the ongoing-call service and finish.
 */
data class CallUiState(
    val chatId: String = "",
    val callId: String? = null,
    val peerId: String = "",
    val peerName: String = "",
    val peerAvatarUrl: String? = null,
    val mode: CallMode = CallMode.AUDIO,
    val isIncoming: Boolean = false,
    val isActive: Boolean = false,
    val isConnecting: Boolean = false,
    val isConnected: Boolean = false,
    val isMuted: Boolean = false,
    val isVideoEnabled: Boolean = false,
    val statusText: String = "",
    val errorMessage: String? = null,
    val closeAfter: Boolean = false,
)
