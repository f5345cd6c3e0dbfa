package com.lanrivik.android.ui

import com.lanrivik.android.domain.model.CallMode

/**
 * Carries the call id, chat, caller identity and avatar, and call mode for an incoming call.
 */
data class IncomingCallPrompt(
    val callId: String,
    val chatId: String,
    val peerId: String,
    val peerName: String,
    val peerAvatarUrl: String?,
    val mode: CallMode,
)
