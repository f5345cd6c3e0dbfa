package com.lanrivik.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A row of the messages table. The JSON key type is read into messageType; missing metadata
 * decodes as an empty object.
 */
@Serializable
data class MessageDto(
    val id: Long,
    @SerialName("chat_id") val chatId: String,
    @SerialName("sender_id") val senderId: String,
    @SerialName("type") val messageType: String,
    val body: String? = null,
    val metadata: JsonObject = JsonObject(emptyMap()),
    @SerialName("created_at") val createdAt: String,
)
