package com.lanrivik.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A row of the call_signals table. The JSON key payload is read into payloadJson; type is a
 * lower-case string.
 */
@Serializable
data class CallSignalDto(
    val id: String,
    @SerialName("call_id") val callId: String,
    @SerialName("chat_id") val chatId: String,
    @SerialName("sender_id") val senderId: String,
    val type: String,
    @SerialName("payload") val payloadJson: JsonObject,
    @SerialName("created_at") val createdAt: String,
)
