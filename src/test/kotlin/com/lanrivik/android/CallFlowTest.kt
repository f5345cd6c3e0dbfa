/*
 * Drives whole call flows between my CallViewModel and Ann's side, which the test scripts with its
 * own WebRtcCallEngine and call repository. Every exchange travels as stored signals: the helpers
 * read Ann's signal list and session status, send signals as Ann and forward her ICE candidates.
 * Outgoing calls begin in outgoingCall, which waits for the stored OFFER before Ann answers. For
 * incoming calls, Ann creates the session and the offer first. Each wait goes through awaitMain,
 * so the view model's main-thread work keeps running while the condition is polled.
 */
package com.lanrivik.android

import com.lanrivik.android.TestBackend.app
import com.lanrivik.android.TestBackend.awaitMain
import com.lanrivik.android.TestBackend.server
import com.lanrivik.android.call.CallViewModel
import com.lanrivik.android.call.WebRtcCallEngine
import com.lanrivik.android.domain.model.CallMode
import com.lanrivik.android.domain.model.CallSignalType
import com.lanrivik.android.domain.model.CallStatus
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's user calls and is called by Ann, whose side runs the app's own engine and repository. */
@RunWith(RobolectricTestRunner::class)
class CallFlowTest : TwoUsersWithDirectChat() {
    /**
     * The engine is lazy, so it is built on first use; hangUpAnn reads it after every test, which
     * builds and disposes one even in tests that never touch it.
     */
    private val annEngine by lazy { WebRtcCallEngine(app) }

    @After
    fun hangUpAnn() = annEngine.dispose()

    /**
     * A null callId with incoming false makes the view model create the call itself; its id shows
     * up later in uiState.callId.
     */
    private fun callViewModel(callId: String?, incoming: Boolean, mode: CallMode = CallMode.AUDIO) =
        CallViewModel(app, app.appContainer).apply { initialize(chatId, callId, ann.id, "Анна", null, mode, incoming) }

    private fun signals(callId: String) = runBlocking { annCalls.getSignals(callId) }

    private fun status(callId: String) = runBlocking { annCalls.getCallSession(callId)!!.status }

    private fun annSends(callId: String, type: CallSignalType, payload: JsonObject = JsonObject(emptyMap())) =
        runBlocking { annCalls.sendSignal(callId, chatId, type, payload) }

    private fun annSendsCandidates(callId: String) {
        // This must be set before Ann creates her offer or answer, so candidates produced
        // meanwhile are sent as ICE signals under the "candidate" key.
        annEngine.onIceCandidate = { annSends(callId, CallSignalType.ICE, buildJsonObject { put("candidate", it) }) }
    }

    private fun outgoingCall(mode: CallMode = CallMode.AUDIO): Pair<CallViewModel, String> {
        val call = callViewModel(null, incoming = false, mode = mode)
        call.beginCall()
        // The "== true" check treats a missing call id as not ready; the loop ends once the
        // session exists and holds an OFFER that Ann can answer.
        awaitMain(stepMs = 20) { call.uiState.value.callId?.let { id -> signals(id).any { it.type == CallSignalType.OFFER } } == true }
        return call to call.uiState.value.callId!!
    }

    @Test
    fun outgoingVideoCallRingsConnectsTurnsActiveAndEnds() {
        val (call, callId) = outgoingCall(CallMode.VIDEO)
        val ringing = runBlocking { annCalls.getLatestIncomingCall()!! }
        assertEquals(callId, ringing.id)
        assertEquals(CallStatus.RINGING to CallMode.VIDEO, ringing.status to ringing.mode)
        awaitMain { server.callPushes.isNotEmpty() }
        // Exactly one push was recorded, addressed to Ann and naming the caller "Я".
        assertEquals(ann.id to "Я", server.callPushes.single().calleeId to server.callPushes.single().callerName)

        annSendsCandidates(callId)
        val answer = runBlocking {
            annEngine.startLocalMedia(CallMode.VIDEO)
            // Ann's media starts before the answer, which is built from the "sdp" object inside
            // the stored OFFER payload.
            annEngine.createAnswer(signals(callId).first { it.type == CallSignalType.OFFER }.payload["sdp"]!!.jsonObject)
        }
        annSends(callId, CallSignalType.ANSWER, buildJsonObject { put("sdp", answer) })
        awaitMain(stepMs = 20) { call.uiState.value.isConnected }
        // After the UI reports the connection, the stored session must also reach ACTIVE,
        // recording me as acceptedBy and a start time.
        awaitMain(stepMs = 20) { status(callId) == CallStatus.ACTIVE }
        val active = runBlocking { annCalls.getCallSession(callId)!! }
        assertEquals(me.id, active.acceptedBy)
        assertNotNull(active.startedAt)

        call.toggleMute()
        call.toggleVideo()
        assertTrue(call.uiState.value.isMuted)
        assertFalse(call.uiState.value.isVideoEnabled)
        // Ending from my side closes the screen, leaves the session ENDED and makes END the newest
        // signal.
        call.endCall()
        awaitMain(stepMs = 20) { call.uiState.value.closeAfter }
        assertEquals(CallStatus.ENDED, status(callId))
        assertEquals(CallSignalType.END, signals(callId).last().type)
    }

    @Test
    fun unansweredCallIsMissedAfterThirtySeconds() {
        val (call, callId) = outgoingCall()
        // Nobody answers, so the caller gives up by itself; polling once a second avoids spinning
        // in short steps while that timer runs.
        awaitMain(stepMs = 1_000) { call.uiState.value.closeAfter }
        assertEquals("Нет ответа", call.uiState.value.statusText)
        assertEquals(CallStatus.MISSED, status(callId))
        assertEquals(CallSignalType.MISSED, signals(callId).last().type)
    }

    @Test
    fun rejectedCallClosesForTheCaller() {
        val (call, callId) = outgoingCall()
        // Ann stores REJECTED before she sends REJECT, so the status is already final when the
        // caller reacts to the signal.
        runBlocking { annCalls.updateCallStatus(callId, CallStatus.REJECTED, endedAt = "2026-12-16T10:00:00Z") }
        annSends(callId, CallSignalType.REJECT)
        awaitMain(stepMs = 20) { call.uiState.value.closeAfter }
        assertEquals("Собеседник отклонил звонок", call.uiState.value.statusText)
        assertEquals(CallStatus.REJECTED, status(callId))
    }

    @Test
    fun incomingCallIsAnsweredConnectsAndClosesOnPeersEnd() {
        // The roles swap here: Ann creates the session with me as callee and sends her offer
        // before my view model exists.
        val callId = runBlocking { annCalls.createOutgoingCall(chatId, me.id, CallMode.AUDIO).id }
        annSendsCandidates(callId)
        val offer = runBlocking { annEngine.startLocalMedia(CallMode.AUDIO); annEngine.createOffer(CallMode.AUDIO) }
        annSends(callId, CallSignalType.OFFER, buildJsonObject { put("sdp", offer) })

        val call = callViewModel(callId, incoming = true)
        call.beginCall()
        // My view model answers by storing an ANSWER signal and marking me as acceptedBy.
        awaitMain(stepMs = 20) { signals(callId).any { it.type == CallSignalType.ANSWER } }
        assertEquals(me.id, runBlocking { annCalls.getCallSession(callId)!!.acceptedBy })
        runBlocking { annEngine.setRemoteAnswer(signals(callId).first { it.type == CallSignalType.ANSWER }.payload["sdp"]!!.jsonObject) }
        awaitMain(stepMs = 20) { call.uiState.value.isConnected && status(callId) == CallStatus.ACTIVE }

        // An END from the peer closes my screen with the "Звонок завершён" status text.
        annSends(callId, CallSignalType.END)
        awaitMain(stepMs = 20) { call.uiState.value.closeAfter }
        assertEquals("Звонок завершён", call.uiState.value.statusText)
    }
}
