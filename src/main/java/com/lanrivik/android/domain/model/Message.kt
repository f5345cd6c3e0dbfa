/*
 * One chat message, whose attachment may be null and whose createdAt is kept as a String.
 */
package com.lanrivik.android.domain.model

data class Message(
    val id: Long,
    val chatId: String,
    val senderId: String,
    val type: MessageType,
    val body: String,
    val attachment: Attachment?,
    val createdAt: String,
)
