package com.lanrivik.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The server assigns id, created_at and updated_at.
 */
@Serializable
data class CallSessionInsertDto(
    @SerialName("chat_id") val chatId: String,
    @SerialName("caller_id") val callerId: String,
    @SerialName("callee_id") val calleeId: String,
    val mode: String,
    val status: String,
)
