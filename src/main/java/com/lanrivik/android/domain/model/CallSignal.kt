/*
 * Carries one signaling message for a call, with its payload kept as an untyped JSON object.
 */
package com.lanrivik.android.domain.model

import kotlinx.serialization.json.JsonObject

data class CallSignal(
    val id: String,
    val callId: String,
    val chatId: String,
    val senderId: String,
    val type: CallSignalType,
    val payload: JsonObject,
    val createdAt: String
)
