/*
 * Maps CallRepository calls onto PostgREST requests through the Supabase client. Session rows are
 * created, read and updated; signal rows are inserted and polled with a timestamp cursor. Every
 * method that records or filters by the current user takes that id from the auth session and
 * throws when there is none. Writes ask for the stored row back, decode it into a DTO and map it
 * to a domain object.
 */
package com.lanrivik.android.data.repository

import com.lanrivik.android.data.model.CallSessionDto
import com.lanrivik.android.data.model.CallSessionInsertDto
import com.lanrivik.android.data.model.CallSessionUpdateDto
import com.lanrivik.android.data.model.CallSignalDto
import com.lanrivik.android.data.model.CallSignalInsertDto
import com.lanrivik.android.data.model.toDomain
import com.lanrivik.android.domain.model.CallMode
import com.lanrivik.android.domain.model.CallSession
import com.lanrivik.android.domain.model.CallSignal
import com.lanrivik.android.domain.model.CallSignalType
import com.lanrivik.android.domain.model.CallStatus
import com.lanrivik.android.domain.repository.CallRepository
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import java.time.Instant

/**
 * Call signalling on the call_sessions and call_signals tables. Mode, status and signal type are
 * stored lower-case; Mappers parses them back.
 */
class SupabaseCallRepository(
    private val supabase: SupabaseClient,
    private val json: Json,
) : CallRepository {

    /**
     * Every new session starts as "ringing" with the signed-in user as caller. The mode is stored
     * lower-case, so VIDEO becomes "video".
     */
    override suspend fun createOutgoingCall(chatId: String, calleeId: String, mode: CallMode): CallSession {
        val payload = CallSessionInsertDto(
            chatId = chatId,
            callerId = requireUserId(),
            calleeId = calleeId,
            mode = mode.name.lowercase(),
            status = "ringing",
        )
        // select() asks for the stored row back, with its server-assigned id and timestamps.
        return supabase.from(CALL_SESSIONS).insert(payload) { select() }
            .decodeSingle<CallSessionDto>()
            .toDomain()
    }

    /**
     * Returns null when no row has this id.
     */
    override suspend fun getCallSession(callId: String): CallSession? =
        supabase.from(CALL_SESSIONS).select {
            filter { eq("id", callId) }
        }.decodeSingleOrNull<CallSessionDto>()?.toDomain()

    /**
     * Returns the newest session where the signed-in user is the callee. Its status is not
     * filtered, so an ended or missed call is returned if it is the newest one.
     */
    override suspend fun getLatestIncomingCall(): CallSession? {
        val userId = requireUserId()
        return supabase.from(CALL_SESSIONS).select {
            filter { eq("callee_id", userId) }
            order("created_at", Order.DESCENDING)
            limit(1)
        }.decodeSingleOrNull<CallSessionDto>()?.toDomain()
    }

    /**
     * Pass the createdAt of the last signal already handled, or null to get every signal of the
     * call. Ascending order makes the last returned element the next cursor.
     */
    override suspend fun getSignals(callId: String, afterCreatedAt: String?): List<CallSignal> =
        supabase.from(CALL_SIGNALS).select {
            filter {
                eq("call_id", callId)
                // Only signals newer than the cursor, so each poll returns what is new.
                if (afterCreatedAt != null) gt("created_at", afterCreatedAt)
            }
            order("created_at", Order.ASCENDING)
        }.decodeList<CallSignalDto>().map { it.toDomain() }

    override suspend fun sendSignal(
        callId: String,
        chatId: String,
        type: CallSignalType,
        payload: JsonObject,
    ): CallSignal {
        val row = CallSignalInsertDto(
            callId = callId,
            chatId = chatId,
            senderId = requireUserId(),
            type = type.name.lowercase(),
            payload = payload,
        )
        return supabase.from(CALL_SIGNALS).insert(row) { select() }
            .decodeSingle<CallSignalDto>()
            .toDomain()
    }

    /**
     * Only status and updated_at are always sent. Any of the four optional arguments left null
     * leaves its column as it is.
     */
    override suspend fun updateCallStatus(
        callId: String,
        status: CallStatus,
        acceptedBy: String?,
        startedAt: String?,
        endedAt: String?,
        missedAt: String?,
    ): CallSession {
        val changes = CallSessionUpdateDto(
            status = status.name.lowercase(),
            acceptedBy = acceptedBy,
            startedAt = startedAt,
            endedAt = endedAt,
            missedAt = missedAt,
            updatedAt = Instant.now().toString(),
        )
        // The container's Json leaves null fields out, so columns not given here keep their values.
        return supabase.from(CALL_SESSIONS).update(json.encodeToJsonElement(CallSessionUpdateDto.serializer(), changes)) {
            select()
            filter { eq("id", callId) }
        }.decodeSingle<CallSessionDto>().toDomain()
    }

    private suspend fun requireUserId(): String =
        supabase.auth.currentSessionOrNull()?.user?.id
            ?: error("User is not authenticated")

    private companion object {
        const val CALL_SESSIONS = "call_sessions"
        const val CALL_SIGNALS = "call_signals"
    }
}
