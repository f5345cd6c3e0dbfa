/*
 * Suspend contract for call sessions and their signalling: create a call, look sessions up,
 * exchange CallSignal records with JSON payloads and update a call's status.
 */
package com.lanrivik.android.domain.repository

import com.lanrivik.android.domain.model.CallMode
import com.lanrivik.android.domain.model.CallSession
import com.lanrivik.android.domain.model.CallSignal
import com.lanrivik.android.domain.model.CallSignalType
import com.lanrivik.android.domain.model.CallStatus
import kotlinx.serialization.json.JsonObject

interface CallRepository {
    /**
     * The callee is given by id and the kind of call by CallMode, and the created CallSession is
     * returned.
     */
    suspend fun createOutgoingCall(chatId: String, calleeId: String, mode: CallMode): CallSession
    /**
     * The result is nullable, so no session may come back for an id.
     */
    suspend fun getCallSession(callId: String): CallSession?
    suspend fun getLatestIncomingCall(): CallSession?
    suspend fun getSignals(callId: String, afterCreatedAt: String? = null): List<CallSignal>
    /**
     * Takes the chatId as well as the callId, and the payload is a free-form kotlinx JsonObject.
     */
    suspend fun sendSignal(callId: String, chatId: String, type: CallSignalType, payload: JsonObject): CallSignal
    /**
     * Only status is required, since acceptedBy and the three String timestamps default to null,
     * and the updated CallSession is returned.
     */
    suspend fun updateCallStatus(
        callId: String,
        status: CallStatus,
        acceptedBy: String? = null,
        startedAt: String? = null,
        endedAt: String? = null,
        missedAt: String? = null,
    ): CallSession
}
