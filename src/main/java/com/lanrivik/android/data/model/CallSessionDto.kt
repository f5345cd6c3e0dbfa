package com.lanrivik.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A row of the call_sessions table; mode and status are lower-case strings.
 */
@Serializable
data class CallSessionDto(
    val id: String,
    @SerialName("chat_id") val chatId: String,
    @SerialName("caller_id") val callerId: String,
    @SerialName("callee_id") val calleeId: String,
    val mode: String,
    val status: String,
    @SerialName("accepted_by") val acceptedBy: String? = null,
    @SerialName("started_at") val startedAt: String? = null,
    @SerialName("ended_at") val endedAt: String? = null,
    @SerialName("missed_at") val missedAt: String? = null,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String,
)
