/*
 * Push token contract that registers or unregisters this device's token and sends incoming-call
 * pushes.
 */
package com.lanrivik.android.domain.repository

interface PushTokenRepository {
    suspend fun registerCurrentToken()
    suspend fun unregisterCurrentToken()
    /**
     * Here mode is a plain String rather than CallMode, and callerAvatarUrl may be null.
     */
    suspend fun sendIncomingCallPush(
        callId: String,
        chatId: String,
        calleeId: String,
        mode: String,
        callerName: String,
        callerAvatarUrl: String?,
    )
}
