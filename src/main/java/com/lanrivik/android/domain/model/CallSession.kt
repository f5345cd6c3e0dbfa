/*
 * Records one call in a chat; acceptedBy and the start, end and missed times default to null, and
 * all timestamps are strings.
 */
package com.lanrivik.android.domain.model

data class CallSession(
    val id: String,
    val chatId: String,
    val callerId: String,
    val calleeId: String,
    val mode: CallMode,
    val status: CallStatus,
    val acceptedBy: String? = null,
    val startedAt: String? = null,
    val endedAt: String? = null,
    val missedAt: String? = null,
    val createdAt: String,
    val updatedAt: String
)
