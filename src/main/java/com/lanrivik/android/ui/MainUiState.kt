/*
 * Holds one immutable snapshot of the main screen: sign-in stage, own profile, chats and the open
 * chat, user search, call prompt and transient messages.
 */
package com.lanrivik.android.ui

import com.lanrivik.android.domain.model.ChatSummary
import com.lanrivik.android.domain.model.Message
import com.lanrivik.android.domain.model.Profile

/**
 * Defaults describe startup: still initializing, at the OTP request stage, with nothing loaded,
 * selected or pending.
 */
data class MainUiState(
    val isInitializing: Boolean = true,
    val stage: AuthStage = AuthStage.REQUEST_OTP,
    val otpEmail: String = "",
    val me: Profile? = null,
    val chats: List<ChatSummary> = emptyList(),
    val selectedChatId: String? = null,
    val messages: List<Message> = emptyList(),
    val searchQuery: String = "",
    val searchResults: List<Profile> = emptyList(),
    val isSearchLoading: Boolean = false,
    val searchError: String? = null,
    val openingDirectUserId: String? = null,
    val isBusy: Boolean = false,
    val isRecordingVoice: Boolean = false,
    val incomingCallPrompt: IncomingCallPrompt? = null,
    val infoMessage: String? = null,
    val errorMessage: String? = null
)
