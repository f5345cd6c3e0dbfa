/*
 * Summarizes one chat; its title and latest message preview may each be null.
 */
package com.lanrivik.android.domain.model

data class ChatSummary(
    val id: String,
    val type: ChatType,
    val title: String?,
    val members: List<Profile>,
    val createdAt: String,
    val lastMessage: MessagePreview?
)
