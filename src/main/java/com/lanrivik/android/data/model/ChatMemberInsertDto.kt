/*
 * Serializable chat-user membership record with the same JSON names, except that role has no
 * default and must always be supplied.
 */
package com.lanrivik.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatMemberInsertDto(
    @SerialName("chat_id") val chatId: String,
    @SerialName("user_id") val userId: String,
    val role: String,
)
