/*
 * Message contract that reads history once or as a Flow and sends text, file or voice messages.
 */
package com.lanrivik.android.domain.repository

import com.lanrivik.android.domain.model.Attachment
import com.lanrivik.android.domain.model.Message
import kotlinx.coroutines.flow.Flow

interface MessageRepository {
    /**
     * With no arguments, before is null and limit is 300.
     */
    suspend fun getMessages(chatId: String, before: Long? = null, limit: Int = 300): List<Message>
    fun observeMessages(chatId: String): Flow<List<Message>>
    suspend fun sendText(chatId: String, body: String)
    /**
     * File sends allow a null body, while voice sends take no body at all.
     */
    suspend fun sendFile(chatId: String, body: String?, attachment: Attachment)
    suspend fun sendVoice(chatId: String, attachment: Attachment)
}
