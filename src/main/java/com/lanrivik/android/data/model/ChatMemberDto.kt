/*
 * Serializable link between a chat and a user, keyed by snake_case JSON names, where role falls
 * back to "member" when absent.
 */
package com.lanrivik.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatMemberDto(
    @SerialName("chat_id") val chatId: String,
    @SerialName("user_id") val userId: String,
    val role: String = "member",
)
