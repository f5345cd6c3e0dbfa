/*
 * Chat list contract offering both a Flow stream and a one-shot fetch of ChatSummary lists.
 */
package com.lanrivik.android.domain.repository

import com.lanrivik.android.domain.model.ChatSummary
import com.lanrivik.android.domain.model.ChatType
import kotlinx.coroutines.flow.Flow

interface ChatRepository {
    fun observeChats(): Flow<List<ChatSummary>>
    suspend fun getChats(): List<ChatSummary>
    /**
     * Members are named by username, the title may be null and the result is a String.
     */
    suspend fun createChat(type: ChatType, title: String?, memberUsernames: List<String>): String
}
