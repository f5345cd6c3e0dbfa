/*
 * Backs the chat repository with Supabase tables: it reads all rows of chat_members, chats,
 * profiles and messages, then filters, joins and sorts them on the client for the signed-in user.
 * getChats builds the summary list from memberships, member profiles and a per-chat preview of the
 * newest message, and collapses duplicate direct chats. observeChats repeats that read on a fixed
 * interval. createChat resolves usernames to profiles, reuses an existing direct chat when one
 * matches, and otherwise inserts the chat row before its member rows. Every public call needs a
 * current auth session.
 */
package com.lanrivik.android.data.repository

import com.lanrivik.android.data.model.ChatDto
import com.lanrivik.android.data.model.ChatInsertDto
import com.lanrivik.android.data.model.ChatMemberDto
import com.lanrivik.android.data.model.ChatMemberInsertDto
import com.lanrivik.android.data.model.MessageDto
import com.lanrivik.android.data.model.MessageMetadataDto
import com.lanrivik.android.data.model.ProfileDto
import com.lanrivik.android.data.model.buildChatSummary
import com.lanrivik.android.data.model.toDomain
import com.lanrivik.android.domain.model.ChatSummary
import com.lanrivik.android.domain.model.ChatType
import com.lanrivik.android.domain.model.MessagePreview
import com.lanrivik.android.domain.repository.ChatRepository
import com.lanrivik.android.util.normalizeUsername
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import java.util.UUID

class SupabaseChatRepository(
    private val supabase: SupabaseClient,
    private val json: Json
) : ChatRepository {

    override suspend fun getChats(): List<ChatSummary> {
        val userId = requireUserId()

        // The whole table is fetched and then filtered to the caller's rows, so the result does
        // not depend on any server-side filter.
        val memberships = supabase.from("chat_members")
            .select()
            .decodeList<ChatMemberDto>()
        val chatIds = memberships
            .filter { it.userId == userId }
            .map { it.chatId }
            .toSet()
        // A user with no memberships gets an empty list without querying the other tables.
        if (chatIds.isEmpty()) return emptyList()

        val chats = supabase.from("chats")
            .select()
            .decodeList<ChatDto>()
            .filter { it.id in chatIds }
        val allMembers = memberships.filter { it.chatId in chatIds }
        // Profiles are keyed by id so members whose profile row is missing are later dropped by
        // mapNotNull instead of failing.
        val profiles = supabase.from("profiles")
            .select()
            .decodeList<ProfileDto>()
            .filter { it.id in allMembers.map { member -> member.userId }.toSet() }
            .associateBy { it.id }

        val messages = supabase.from("messages").select().decodeList<MessageDto>()
            .filter { it.chatId in chatIds }
            .sortedByDescending { it.createdAt }

        // Messages are newest first, so the first one seen per chat becomes its preview
        val previewByChatId = linkedMapOf<String, MessagePreview>()
        messages.forEach { message ->
            if (previewByChatId.containsKey(message.chatId)) return@forEach
            val metadata = decodeMetadata(message)
            val mime = metadata.file?.mimeType?.lowercase().orEmpty()
            // The first matching branch wins: a "file" message with mime "image/png" gets the
            // photo label, a "file" with no mime gets the generic file label, and a text message
            // with a blank or null body gets the generic message label.
            val preview = when {
                message.messageType.equals("voice", ignoreCase = true) -> "Голосовое сообщение"
                message.messageType.equals("file", ignoreCase = true) && mime.startsWith("image/") -> "Фото"
                message.messageType.equals("file", ignoreCase = true) && mime.startsWith("video/") -> "Видео"
                message.messageType.equals("file", ignoreCase = true) -> "Файл"
                message.body.isNullOrBlank() -> "Сообщение"
                else -> message.body
            }
            previewByChatId[message.chatId] = MessagePreview(preview, message.createdAt)
        }

        val membersByChat = allMembers.groupBy { it.chatId }

        // Chats without messages sort by their own createdAt, so a new empty chat is placed among
        // others by creation time. Sorting happens before deduplication, which is what lets it
        // keep the most recent direct chat per peer.
        return chats.map { chatDto ->
            val chatMembers = membersByChat[chatDto.id].orEmpty()
                .mapNotNull { profiles[it.userId]?.toDomain() }
            buildChatSummary(
                chat = chatDto,
                members = chatMembers,
                preview = previewByChatId[chatDto.id]
            )
        }.sortedByDescending { it.lastMessage?.createdAt ?: it.createdAt }
            .dedupeDirectChats(userId)
    }

    /**
     * Each tick re-runs the full getChats read; cancelling the collector ends the loop, and an
     * exception from getChats ends the flow.
     */
    override fun observeChats(): Flow<List<ChatSummary>> = flow {
        while (currentCoroutineContext().isActive) {
            emit(getChats())
            delay(CHAT_POLL_INTERVAL_MS)
        }
    }

    /**
     * Returns the new chat id, or an existing direct chat id when one already links the caller and
     * the single peer.
     */
    override suspend fun createChat(
        type: ChatType,
        title: String?,
        memberUsernames: List<String>
    ): String {
        val userId = requireUserId()
        // A set removes repeats after normalization, so "Bob" and "bob" would resolve to one
        // member if normalizeUsername maps them to the same value.
        val normalizedUsernames = memberUsernames
            .map { it.normalizeUsername() }
            .filter { it.isNotBlank() }
            .toMutableSet()

        val allProfiles = supabase.from("profiles")
            .select()
            .decodeList<ProfileDto>()
        val my = allProfiles.firstOrNull { it.id == userId }
            ?: error("Current profile not found")
        val myUsername = my.username.orEmpty().normalizeUsername()
        require(myUsername.isNotBlank()) { "Complete your username before creating chats" }
        // Adding the caller's own username guarantees the caller becomes a member and the owner.
        normalizedUsernames += myUsername

        val profileByUsername = allProfiles
            .filter { !it.username.isNullOrBlank() }
            .associateBy { it.username.orEmpty().normalizeUsername() }

        // Any unknown username aborts the call before anything is inserted.
        val targetProfiles = normalizedUsernames.map { username ->
            profileByUsername[username]
                ?: error("User not found: @$username")
        }

        if (type == ChatType.DIRECT) {
            val peerCount = targetProfiles.count { it.id != userId }
            // With the caller included, a direct chat needs exactly two distinct profiles; asking
            // for only yourself gives a peer count of zero and fails.
            require(peerCount == 1) { "Direct chat requires exactly one peer" }
            val peerId = targetProfiles.first { it.id != userId }.id
            findExistingDirectChatId(userId, peerId)?.let { return it }
        }

        val chatId = UUID.randomUUID().toString()
        // The chat row is inserted before its members. The title is kept only for group chats with
        // a non-blank title; for a direct chat titled "x" it becomes null.
        supabase.from("chats").insert(
            listOf(
                ChatInsertDto(
                    id = chatId,
                    type = if (type == ChatType.GROUP) "group" else "direct",
                    title = title?.takeIf { it.isNotBlank() }.takeIf { type == ChatType.GROUP },
                    ownerId = userId
                )
            )
        )

        val members = targetProfiles.map { profile ->
            ChatMemberInsertDto(
                chatId = chatId,
                userId = profile.id,
                role = if (profile.id == userId) "owner" else "member"
            )
        }
        supabase.from("chat_members").insert(members)

        return chatId
    }

    /**
     * Any metadata that fails to decode falls back to an empty metadata object, so one malformed
     * message cannot break the chat list.
     */
    private fun decodeMetadata(message: MessageDto): MessageMetadataDto = runCatching {
        json.decodeFromJsonElement<MessageMetadataDto>(message.metadata)
    }.getOrDefault(MessageMetadataDto())

    /**
     * Throws IllegalStateException when there is no session, which every public call propagates.
     */
    private suspend fun requireUserId(): String {
        return supabase.auth.currentSessionOrNull()?.user?.id
            ?: error("User is not authenticated")
    }

    private companion object {
        const val CHAT_POLL_INTERVAL_MS = 2_000L
    }

    /**
     * Looks for a chat whose membership rows, after filtering to the two users, contain exactly
     * those two ids.
     */
    private suspend fun findExistingDirectChatId(myUserId: String, peerUserId: String): String? {
        val memberships = supabase.from("chat_members")
            .select()
            .decodeList<ChatMemberDto>()
            .filter { it.userId == myUserId || it.userId == peerUserId }
        if (memberships.isEmpty()) return null

        val chatPresence = memberships.groupBy { it.chatId }
        val sharedChatIds = chatPresence
            .filterValues { rows ->
                val usersInChat = rows.map { it.userId }.toSet()
                // Duplicate membership rows for one user collapse in the set, so they still count
                // as one person.
                usersInChat.size == 2 && usersInChat.contains(myUserId) && usersInChat.contains(peerUserId)
            }
            .keys
        if (sharedChatIds.isEmpty()) return null

        // Only chats typed "direct" qualify; if several do, the newest by createdAt is returned.
        return supabase.from("chats")
            .select()
            .decodeList<ChatDto>()
            .asSequence()
            .filter { it.id in sharedChatIds }
            .filter { it.type.equals("direct", ignoreCase = true) }
            .sortedByDescending { it.createdAt }
            .map { it.id }
            .firstOrNull()
    }

    // Keeps only the first direct chat per peer; the list is already sorted by recency
    private fun List<ChatSummary>.dedupeDirectChats(myUserId: String): List<ChatSummary> {
        val deduped = mutableListOf<ChatSummary>()
        val seenDirectPeerIds = linkedSetOf<String>()
        forEach { chat ->
            if (chat.type != ChatType.DIRECT) {
                deduped += chat
                return@forEach
            }
            // A direct chat whose peer profile is missing has a blank peer id and is always kept,
            // since it cannot be matched to another chat.
            val peerId = chat.members.firstOrNull { it.id != myUserId }?.id.orEmpty()
            if (peerId.isBlank()) {
                deduped += chat
            } else if (seenDirectPeerIds.add(peerId)) {
                deduped += chat
            }
        }
        return deduped
    }
}
