/*
 * Stores and reads chat messages through a Supabase "messages" table, turning rows into domain
 * messages and attachments into a JSON metadata object. All reads go through getMessages, which
 * observeMessages re-runs on a fixed interval to make a polling stream. Each send method first
 * gets the signed-in user's id, builds one insert payload typed text, file or voice, and inserts
 * it as a one-element list. encodeAttachment writes attachment fields and decodeAttachment reads
 * them back through the same metadata shape, so the two must change together.
 */
package com.lanrivik.android.data.repository

import com.lanrivik.android.data.model.MessageDto
import com.lanrivik.android.data.model.MessageInsertDto
import com.lanrivik.android.data.model.MessageMetadataDto
import com.lanrivik.android.data.model.MetadataFileDto
import com.lanrivik.android.data.model.toDomain
import com.lanrivik.android.domain.model.Attachment
import com.lanrivik.android.domain.model.Message
import com.lanrivik.android.domain.repository.MessageRepository
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

class SupabaseMessageRepository(
    private val supabase: SupabaseClient,
    private val json: Json,
) : MessageRepository {
    override suspend fun getMessages(chatId: String, before: Long?, limit: Int): List<Message> {
        // The select has no server-side filter, so every row is fetched and narrowed here. Rows
        // for this chat are kept and ordered oldest first by createdAt. When a before cursor is
        // given, only rows whose id is below it stay. Then the newest limit rows are kept: for 500
        // matching rows and a limit of 300, the last 300 remain.
        return supabase.from("messages")
            .select()
            .decodeList<MessageDto>()
            .filter { it.chatId == chatId }
            .sortedBy { it.createdAt }
            .let { all -> before?.let { cursor -> all.filter { it.id < cursor } } ?: all }
            .takeLast(limit)
            .map { it.toDomain(decodeAttachment(it)) }
    }

    override fun observeMessages(chatId: String): Flow<List<Message>> = flow {
        // Runs until the collecting coroutine is cancelled, and each time emits the whole latest
        // list rather than only the changes.
        while (currentCoroutineContext().isActive) {
            emit(getMessages(chatId = chatId, before = null, limit = 300))
            delay(MESSAGE_POLL_INTERVAL_MS)
        }
    }

    override suspend fun sendText(chatId: String, body: String) {
        val senderId = requireUserId()
        // Text messages carry an empty metadata object, so decodeAttachment finds no file and
        // returns null for them.
        val payload = MessageInsertDto(
            chatId = chatId,
            senderId = senderId,
            type = "text",
            body = body,
            metadata = buildJsonObject { },
        )
        supabase.from("messages").insert(listOf(payload))
    }

    override suspend fun sendFile(chatId: String, body: String?, attachment: Attachment) {
        val senderId = requireUserId()
        // A null body is stored as an empty string.
        val payload = MessageInsertDto(
            chatId = chatId,
            senderId = senderId,
            type = "file",
            body = body.orEmpty(),
            metadata = encodeAttachment(attachment),
        )
        supabase.from("messages").insert(listOf(payload))
    }

    override suspend fun sendVoice(chatId: String, attachment: Attachment) {
        val senderId = requireUserId()
        val payload = MessageInsertDto(
            chatId = chatId,
            senderId = senderId,
            type = "voice",
            body = "Voice message",
            metadata = encodeAttachment(attachment),
        )
        supabase.from("messages").insert(listOf(payload))
    }

    private fun encodeAttachment(attachment: Attachment): JsonObject {
        val metadata = MessageMetadataDto(
            file = MetadataFileDto(
                name = attachment.name,
                mimeType = attachment.mimeType,
                url = attachment.url,
                path = attachment.path,
                sizeBytes = attachment.sizeBytes,
                durationMs = attachment.durationMs,
            ),
        )
        return json.encodeToJsonElement(MessageMetadataDto.serializer(), metadata).jsonObject
    }

    private fun decodeAttachment(message: MessageDto): Attachment? {
        // Metadata that fails to decode, or that has no file entry, gives a message with no
        // attachment instead of an error.
        val metadata = runCatching {
            json.decodeFromJsonElement(MessageMetadataDto.serializer(), message.metadata)
        }.getOrNull() ?: return null
        val file = metadata.file ?: return null
        return Attachment(
            name = file.name,
            mimeType = file.mimeType,
            url = file.url,
            path = file.path,
            sizeBytes = file.sizeBytes,
            durationMs = file.durationMs,
        )
    }

    private suspend fun requireUserId(): String {
        // Throws IllegalStateException when there is no session. The send methods call this before
        // building a payload, so nothing is inserted for a signed-out user.
        return supabase.auth.currentSessionOrNull()?.user?.id
            ?: error("User is not authenticated")
    }

    private companion object {
        const val MESSAGE_POLL_INTERVAL_MS = 1500L
    }
}
