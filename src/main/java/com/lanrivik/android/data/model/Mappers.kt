package com.lanrivik.android.data.model

import com.lanrivik.android.domain.model.Attachment
import com.lanrivik.android.domain.model.CallMode
import com.lanrivik.android.domain.model.CallSession
import com.lanrivik.android.domain.model.CallSignal
import com.lanrivik.android.domain.model.CallSignalType
import com.lanrivik.android.domain.model.CallStatus
import com.lanrivik.android.domain.model.ChatSummary
import com.lanrivik.android.domain.model.ChatType
import com.lanrivik.android.domain.model.Message
import com.lanrivik.android.domain.model.MessagePreview
import com.lanrivik.android.domain.model.MessageType
import com.lanrivik.android.domain.model.Profile

/**
 * The username is trimmed and lowercased, and a null username becomes an empty string, so " Ana "
 * becomes "ana".
 */
fun ProfileDto.toDomain() = Profile(
    id = id,
    email = email,
    username = username?.trim()?.lowercase().orEmpty(),
    displayName = displayName,
    avatarUrl = avatarUrl,
    isActive = isActive,
)

/**
 * Only "group", in any letter case, gives GROUP; every other value, including unknown ones, maps
 * to DIRECT.
 */
fun String.toChatType(): ChatType = if (equals("group", ignoreCase = true)) ChatType.GROUP else ChatType.DIRECT

/**
 * Unrecognised types fall back to TEXT, so "IMAGE" lowercases to "image", matches no branch and
 * yields TEXT.
 */
fun String.toMessageType(): MessageType = when (lowercase()) {
    "file" -> MessageType.FILE
    "voice" -> MessageType.VOICE
    "system" -> MessageType.SYSTEM
    else -> MessageType.TEXT
}

/**
 * The attachment comes from the caller rather than from this record, and a null body becomes an
 * empty string.
 */
fun MessageDto.toDomain(attachment: Attachment?) = Message(
    id = id,
    chatId = chatId,
    senderId = senderId,
    type = messageType.toMessageType(),
    body = body.orEmpty(),
    attachment = attachment,
    createdAt = createdAt,
)

/**
 * Only the chat's type string is converted; members and the preview are passed through as given.
 */
fun buildChatSummary(
    chat: ChatDto,
    members: List<Profile>,
    preview: MessagePreview?,
) = ChatSummary(
    id = chat.id,
    type = chat.type.toChatType(),
    title = chat.title,
    members = members,
    lastMessage = preview,
    createdAt = chat.createdAt,
)

/**
 * Any value other than "video" falls back to AUDIO.
 */
fun String.toCallMode(): CallMode = if (equals("video", ignoreCase = true)) CallMode.VIDEO else CallMode.AUDIO

/**
 * Unknown status strings map to PREPARING.
 */
fun String.toCallStatus(): CallStatus = when (lowercase()) {
    "ringing" -> CallStatus.RINGING
    "active" -> CallStatus.ACTIVE
    "rejected" -> CallStatus.REJECTED
    "busy" -> CallStatus.BUSY
    "missed" -> CallStatus.MISSED
    "ended" -> CallStatus.ENDED
    "connecting" -> CallStatus.CONNECTING
    else -> CallStatus.PREPARING
}

/**
 * Unmatched signal types default to OFFER, so a misspelled type is treated as an offer.
 */
fun String.toCallSignalType(): CallSignalType = when (lowercase()) {
    "answer" -> CallSignalType.ANSWER
    "reject" -> CallSignalType.REJECT
    "busy" -> CallSignalType.BUSY
    "missed" -> CallSignalType.MISSED
    "end" -> CallSignalType.END
    "ice" -> CallSignalType.ICE
    else -> CallSignalType.OFFER
}

fun CallSessionDto.toDomain() = CallSession(
    id = id,
    chatId = chatId,
    callerId = callerId,
    calleeId = calleeId,
    mode = mode.toCallMode(),
    status = status.toCallStatus(),
    acceptedBy = acceptedBy,
    startedAt = startedAt,
    endedAt = endedAt,
    missedAt = missedAt,
    createdAt = createdAt,
    updatedAt = updatedAt,
)

/**
 * The payload JSON string is passed through unparsed.
 */
fun CallSignalDto.toDomain() = CallSignal(
    id = id,
    callId = callId,
    chatId = chatId,
    senderId = senderId,
    type = type.toCallSignalType(),
    payload = payloadJson,
    createdAt = createdAt,
)
