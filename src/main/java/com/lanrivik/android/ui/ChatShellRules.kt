/*
 * Pure helpers for the chat UI: they spot @-prefixed username searches, parse and toggle member
 * username lists, rank recent contacts for group creation, and derive chat titles, subtitles and
 * the direct peer. Ranking rests on chatSortTimestamp, which uses the last message time, else the
 * chat creation time.
 */
package com.lanrivik.android.ui

import com.lanrivik.android.domain.model.ChatSummary
import com.lanrivik.android.domain.model.ChatType
import com.lanrivik.android.domain.model.Profile
import com.lanrivik.android.util.normalizeUsername
import java.time.OffsetDateTime

const val USER_SEARCH_MIN_LENGTH = 2

fun isUsernameSearchQuery(value: String): Boolean = value.trim().startsWith("@")

/**
 * Gives an empty string when the trimmed input has no leading @.
 */
fun usernameSearchTerm(value: String): String =
    if (isUsernameSearchQuery(value)) value.normalizeUsername() else ""

fun themeToggleLabel(isDarkTheme: Boolean): String =
    if (isDarkTheme) "Светлая тема" else "Тёмная тема"

/**
 * Splits on runs of commas, semicolons and whitespace, then drops blanks and repeats after
 * normalizing, keeping first-seen order.
 */
fun parseMemberUsernames(input: String): List<String> =
    input.split(Regex("[,;\\s]+"))
        .map { it.normalizeUsername() }
        .filter { it.isNotBlank() }
        .distinct()

fun toggleMemberUsername(input: String, username: String): String {
    val normalized = username.normalizeUsername()
    if (normalized.isBlank()) return input.trim()
    val members = parseMemberUsernames(input).toMutableList()
    // Removes the name if present, otherwise appends it; the list is rebuilt with @ prefixes and
    // single spaces, so the original separators are lost.
    if (normalized in members) members.remove(normalized) else members += normalized
    return members.joinToString(" ") { "@$it" }
}

fun buildGroupQuickContacts(
    chats: List<ChatSummary>,
    myId: String,
): List<Profile> {
    val seen = linkedMapOf<String, Pair<Profile, Long>>()
    // Walking chats newest first means each contact keeps the timestamp of its most recent shared
    // chat, because later sightings are skipped.
    for (chat in chats.sortedByDescending(::chatSortTimestamp)) {
        val timestamp = chatSortTimestamp(chat)
        for (member in chat.members) {
            if (member.id == myId) continue
            val username = member.username.normalizeUsername()
            if (username.isBlank()) continue
            // Members with a blank id are keyed by their normalized username instead.
            val key = member.id.ifBlank { username }
            if (key !in seen) seen[key] = member to timestamp
        }
    }
    return seen.values.sortedByDescending { it.second }.map { it.first }
}

fun chatSortTimestamp(chat: ChatSummary): Long {
    val raw = chat.lastMessage?.createdAt ?: chat.createdAt
    // An unparseable timestamp counts as 0, which sorts that chat last.
    return runCatching {
        OffsetDateTime.parse(raw).toInstant().toEpochMilli()
    }.getOrDefault(0L)
}

fun chatListTitle(chat: ChatSummary, myId: String): String {
    if (chat.type == ChatType.GROUP) return chat.title ?: "Группа"
    val peer = chat.members.firstOrNull { member -> member.id != myId }
    return peer?.displayName?.takeIf { it.isNotBlank() } ?: peer?.username?.let { "@$it" } ?: "Диалог"
}

fun chatListSubtitle(chat: ChatSummary, myId: String): String {
    if (chat.type == ChatType.GROUP) return "${chat.members.size} участников"
    val peer = chat.members.firstOrNull { member -> member.id != myId }
    return peer?.username?.let { "@$it" } ?: "Личный чат"
}

fun directPeer(chat: ChatSummary, myId: String): Profile? =
    if (chat.type == ChatType.DIRECT) chat.members.firstOrNull { it.id != myId } else null
