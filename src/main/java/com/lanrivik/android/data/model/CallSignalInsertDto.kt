package com.lanrivik.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The server assigns id and created_at.
 */
@Serializable
data class CallSignalInsertDto(
    @SerialName("call_id") val callId: String,
    @SerialName("chat_id") val chatId: String,
    @SerialName("sender_id") val senderId: String,
    val type: String,
    val payload: JsonObject,
)
