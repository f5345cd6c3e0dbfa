/*
 * Runs a single one-to-one call screen. It keeps the screen state in a StateFlow, sets up the
 * WebRTC session through the engine, and exchanges offer, answer, ICE and terminal signals with
 * the peer through the call repository, which it polls. initialize must run first to fill in the
 * chat and peer. beginCall then takes one of two paths: the outgoing path creates the session,
 * sends the offer and a push, starts polling and starts the ring timeout; the incoming path waits
 * for the stored offer, sends an answer and starts polling. Polled signals go through
 * handleSignal. endCall, closeWithError, the ring timeout and incoming terminal signals all finish
 * in shutdown, which cancels both jobs, disposes the engine and sets closeAfter for the screen.
 * The cached profile, the poll cursor and the job handles are mutable fields shared by the
 * coroutines launched in viewModelScope.
 */
package com.lanrivik.android.call

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.lanrivik.android.AppContainer
import com.lanrivik.android.domain.model.CallMode
import com.lanrivik.android.domain.model.CallSignal
import com.lanrivik.android.domain.model.CallSignalType
import com.lanrivik.android.domain.model.CallStatus
import com.lanrivik.android.domain.model.Profile
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.webrtc.PeerConnection
import org.webrtc.SurfaceViewRenderer
import java.time.Instant

class CallViewModel(
    application: Application,
    internal val container: AppContainer,
) : AndroidViewModel(application) {
    /**
     * Only this view model writes the state, always through update and copy; the screen reads it
     * through uiState.
     */
    private val _uiState = MutableStateFlow(CallUiState())
    val uiState: StateFlow<CallUiState> = _uiState.asStateFlow()

    /**
     * The engine is created once per view model and disposed in shutdown; nothing here creates a
     * new one afterwards.
     */
    private val engine = WebRtcCallEngine(application.applicationContext)
    /**
     * Cached own profile, filled lazily by ensureMe and read directly, without loading, by
     * terminalSignalPayload.
     */
    private var me: Profile? = null
    private var pollJob: Job? = null
    private var ringTimeoutJob: Job? = null
    /**
     * Poll cursor passed as afterCreatedAt. It starts null and is set to the createdAt of the last
     * element of each non-empty batch, so the next poll asks only for later signals.
     */
    private var lastSignalCreatedAt: String? = null

    init {
        // Every local ICE candidate is forwarded to the peer as an ICE signal. Candidates that
        // arrive while callId is null or blank are dropped, not queued.
        engine.onIceCandidate = { candidate ->
            val state = _uiState.value
            val myProfile = ensureMe()
            val callId = state.callId
            if (callId != null && callId.isNotBlank()) {
                container.callRepository.sendSignal(
                    callId = callId,
                    chatId = state.chatId,
                    type = CallSignalType.ICE,
                    payload = buildJsonObject {
                        put("type", "ice")
                        put("callId", callId)
                        put("senderId", myProfile.id)
                        put("senderUsername", myProfile.username)
                        put("senderDisplayName", myProfile.displayName)
                        put("targetId", state.peerId)
                        // The receiving side's handleSignal reads this "candidate" key back as a
                        // JSON object and passes it to addRemoteIceCandidate.
                        put("candidate", candidate)
                    },
                )
            }
        }
        // DISCONNECTED is treated as a reconnect in progress, not as the end of the call; only
        // FAILED and CLOSED tear the call down.
        engine.onConnectionState = { state ->
            when (state) {
                PeerConnection.PeerConnectionState.CONNECTED -> {
                    // Cancelling the ring timeout here stops a connected outgoing call from later
                    // being stored as MISSED. Any failure from activateCall is swallowed by
                    // runCatching.
                    viewModelScope.launch {
                        ringTimeoutJob?.cancel()
                        ringTimeoutJob = null
                        runCatching { activateCall() }
                    }
                    _uiState.update {
                        it.copy(
                            isConnecting = false,
                            isConnected = true,
                            statusText = if (it.mode == CallMode.VIDEO) "Видеозвонок идёт" else "Голосовой звонок идёт",
                        )
                    }
                }
                PeerConnection.PeerConnectionState.CONNECTING,
                PeerConnection.PeerConnectionState.DISCONNECTED -> _uiState.update {
                    it.copy(isConnecting = true, statusText = "Подключаем...")
                }
                // Goes through endCall with END, so the server status becomes ENDED and the peer
                // receives an END signal before the local shutdown.
                PeerConnection.PeerConnectionState.FAILED,
                PeerConnection.PeerConnectionState.CLOSED -> endCall(CallSignalType.END)
                else -> Unit
            }
        }
    }

    /**
     * Runs once: a non-blank chatId in the state means initialization already happened, and later
     * calls are ignored. If a blank chatId is passed, a later call can still replace the state.
     */
    fun initialize(
        chatId: String,
        callId: String?,
        peerId: String,
        peerName: String,
        peerAvatarUrl: String?,
        mode: CallMode,
        isIncoming: Boolean,
    ) {
        if (_uiState.value.chatId.isNotBlank()) return
        _uiState.value = CallUiState(
            chatId = chatId,
            callId = callId,
            peerId = peerId,
            peerName = peerName,
            peerAvatarUrl = peerAvatarUrl,
            mode = mode,
            isIncoming = isIncoming,
            isVideoEnabled = mode == CallMode.VIDEO,
            statusText = if (isIncoming) "Входящий звонок" else "Подготовка...",
        )
    }

    fun attachLocalRenderer(renderer: SurfaceViewRenderer) {
        engine.attachLocalRenderer(renderer)
    }

    fun attachRemoteRenderer(renderer: SurfaceViewRenderer) {
        engine.attachRemoteRenderer(renderer)
    }

    /**
     * Chooses the path from the isIncoming flag set by initialize.
     */
    fun beginCall() {
        if (_uiState.value.isIncoming) acceptIncoming() else startOutgoing()
    }

    /**
     * The next value is taken from the UI state, not read from the engine, so both must stay in
     * step through this method only.
     */
    fun toggleMute() {
        val next = !_uiState.value.isMuted
        engine.setMute(next)
        _uiState.update { it.copy(isMuted = next) }
    }

    fun toggleVideo() {
        val next = !_uiState.value.isVideoEnabled
        engine.setVideoEnabled(next)
        _uiState.update { it.copy(isVideoEnabled = next) }
    }

    /**
     * Stores REJECTED and sends a REJECT signal, then sets only closeAfter. Unlike endCall, it
     * does not run shutdown, so the jobs and the engine are left to onCleared.
     */
    fun declineIncoming() {
        val callId = _uiState.value.callId
        if (callId == null) {
            closeWithError("Вызов не найден")
            return
        }
        viewModelScope.launch {
            container.callRepository.updateCallStatus(
                callId = callId,
                status = CallStatus.REJECTED,
                endedAt = Instant.now().toString(),
            )
            container.callRepository.sendSignal(
                callId = callId,
                chatId = _uiState.value.chatId,
                type = CallSignalType.REJECT,
                payload = terminalSignalPayload(CallSignalType.REJECT),
            )
            _uiState.update { it.copy(closeAfter = true) }
        }
    }

    /**
     * Maps the signal type to a stored status: BUSY to BUSY, REJECT to REJECTED, MISSED to MISSED,
     * and anything else to ENDED. missedAt is filled only for MISSED. Without a callId nothing is
     * sent, and only the local shutdown runs.
     */
    fun endCall(remoteSignalType: CallSignalType = CallSignalType.END, closeAfter: Boolean = true) {
        viewModelScope.launch {
            val callId = _uiState.value.callId
            if (!callId.isNullOrBlank()) {
                val status = when (remoteSignalType) {
                    CallSignalType.BUSY -> CallStatus.BUSY
                    CallSignalType.REJECT -> CallStatus.REJECTED
                    CallSignalType.MISSED -> CallStatus.MISSED
                    else -> CallStatus.ENDED
                }
                container.callRepository.updateCallStatus(
                    callId = callId,
                    status = status,
                    endedAt = Instant.now().toString(),
                    missedAt = if (status == CallStatus.MISSED) Instant.now().toString() else null,
                )
                container.callRepository.sendSignal(
                    callId = callId,
                    chatId = _uiState.value.chatId,
                    type = remoteSignalType,
                    payload = terminalSignalPayload(remoteSignalType),
                )
            }
            shutdown(closeAfter = closeAfter)
        }
    }

    /**
     * The order matters. If local media fails, the call session is never created; callId is stored
     * before the offer exists; polling and the timeout start only after the offer is sent. Any
     * throw, other than one from the push, ends in closeWithError.
     */
    private fun startOutgoing() {
        viewModelScope.launch {
            runCatching {
                val profile = ensureMe()
                // isActive is true only during preparation. The ring timeout and the poll-failure
                // handler both check this flag.
                _uiState.update { it.copy(isActive = true, statusText = "Подготавливаем звонок...") }
                engine.startLocalMedia(_uiState.value.mode)

                val callSession = container.callRepository.createOutgoingCall(
                    chatId = _uiState.value.chatId,
                    calleeId = _uiState.value.peerId,
                    mode = _uiState.value.mode,
                )
                _uiState.update {
                    it.copy(
                        callId = callSession.id,
                        isActive = false,
                        isConnecting = true,
                        statusText = "Звоним...",
                    )
                }

                // callId is already in the state at this point, so the ICE callback, which drops
                // candidates when callId is missing, can send candidates produced from here on.
                val offer = engine.createOffer(_uiState.value.mode)
                container.callRepository.sendSignal(
                    callId = callSession.id,
                    chatId = _uiState.value.chatId,
                    type = CallSignalType.OFFER,
                    payload = buildJsonObject {
                        put("type", "offer")
                        put("callId", callSession.id)
                        // Enum name in lower case, for example VIDEO becomes "video". A missing
                        // avatar is sent as an empty string.
                        put("mode", _uiState.value.mode.name.lowercase())
                        put("senderId", profile.id)
                        put("senderUsername", profile.username)
                        put("senderDisplayName", profile.displayName)
                        put("senderAvatarUrl", profile.avatarUrl.orEmpty())
                        put("targetId", _uiState.value.peerId)
                        put("sdp", offer)
                    },
                )
                // A failed push must not abort the call.
                runCatching {
                    container.pushTokenRepository.sendIncomingCallPush(
                        callId = callSession.id,
                        chatId = _uiState.value.chatId,
                        calleeId = _uiState.value.peerId,
                        mode = _uiState.value.mode.name.lowercase(),
                        callerName = profile.displayName,
                        callerAvatarUrl = profile.avatarUrl,
                    )
                }

                startSignalPolling()
                // Only the outgoing side gets a ring timeout; the incoming path starts polling
                // alone.
                startRingTimeout(callSession.id)
            }.onFailure { error ->
                closeWithError(error.message ?: "Не удалось начать звонок")
            }
        }
    }

    /**
     * callId must come from initialize, and the session must exist on the server. The offer is
     * awaited before the status is set to CONNECTING with acceptedBy and startedAt. Any throw,
     * including a missing or non-object "sdp", closes the screen with the error message.
     */
    private fun acceptIncoming() {
        viewModelScope.launch {
            runCatching {
                val profile = ensureMe()
                val callId = _uiState.value.callId ?: error("Call ID is missing")
                val callSession = container.callRepository.getCallSession(callId) ?: error("Звонок не найден")
                val offerSignal = waitForOffer(callId)

                container.callRepository.updateCallStatus(
                    callId = callSession.id,
                    status = CallStatus.CONNECTING,
                    acceptedBy = profile.id,
                    startedAt = Instant.now().toString(),
                )

                _uiState.update { it.copy(isActive = false, isConnecting = true, statusText = "Подключаем...") }
                engine.startLocalMedia(_uiState.value.mode)
                val answer = engine.createAnswer(offerSignal.payload["sdp"]?.jsonObject ?: error("Offer SDP missing"))
                container.callRepository.sendSignal(
                    callId = callSession.id,
                    chatId = _uiState.value.chatId,
                    type = CallSignalType.ANSWER,
                    payload = buildJsonObject {
                        put("type", "answer")
                        put("callId", callSession.id)
                        put("senderId", profile.id)
                        put("senderUsername", profile.username)
                        put("senderDisplayName", profile.displayName)
                        put("targetId", _uiState.value.peerId)
                        put("sdp", answer)
                    },
                )

                startSignalPolling()
            }.onFailure { error ->
                closeWithError(error.message ?: "Не удалось принять звонок")
            }
        }
    }

    /**
     * Makes up to 20 fetches and waits 400 ms after each miss, so about 20 × 400 = 8000 ms of
     * delay before it throws. It returns the first OFFER in the list returned by the repository.
     */
    private suspend fun waitForOffer(callId: String): CallSignal {
        repeat(20) {
            val signals = container.callRepository.getSignals(callId)
            val offer = signals.firstOrNull { it.type == CallSignalType.OFFER }
            if (offer != null) return offer
            delay(400)
        }
        error("Offer не получен")
    }

    /**
     * Restarts polling, replacing any earlier job. The loop ends when callId becomes null. The
     * cursor moves before the batch is handled, so a signal whose handling throws is not fetched
     * again. A terminal signal makes handleSignal call shutdown, which cancels this very job; the
     * loop then stops at its next suspension point.
     */
    private fun startSignalPolling() {
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (true) {
                val callId = _uiState.value.callId ?: return@launch
                runCatching {
                    val signals = container.callRepository.getSignals(callId, afterCreatedAt = lastSignalCreatedAt)
                    if (signals.isNotEmpty()) {
                        lastSignalCreatedAt = signals.last().createdAt
                    }
                    signals.forEach { signal -> handleSignal(signal) }
                }.onFailure {
                    // A poll cancelled by shutdown must not overwrite the closing status text.
                    if (it is CancellationException) throw it
                    _uiState.update { state ->
                        if (state.isActive) state else state.copy(statusText = "Подключаем...")
                    }
                }
                // Polls every 900 ms for as long as the job lives.
                delay(SIGNAL_POLL_INTERVAL_MS)
            }
        }
    }

    /**
     * Fires 30 s after it starts, unless it has been cancelled or replaced. The callId check skips
     * a call that has since been replaced, and isActive skips one still in preparation. It then
     * stores MISSED, sends a MISSED signal and closes the screen.
     */
    private fun startRingTimeout(callId: String) {
        ringTimeoutJob?.cancel()
        ringTimeoutJob = viewModelScope.launch {
            delay(RING_TIMEOUT_MS)
            val state = _uiState.value
            if (state.callId != callId || state.isActive) return@launch
            container.callRepository.updateCallStatus(
                callId = callId,
                status = CallStatus.MISSED,
                endedAt = Instant.now().toString(),
                missedAt = Instant.now().toString(),
            )
            container.callRepository.sendSignal(
                callId = callId,
                chatId = state.chatId,
                type = CallSignalType.MISSED,
                payload = terminalSignalPayload(CallSignalType.MISSED),
            )
            shutdown(closeAfter = true, statusText = "Нет ответа")
        }
    }

    private suspend fun handleSignal(signal: CallSignal) {
        // Polling returns the signals of both parties, so any signal this user sent is skipped.
        if (signal.senderId == ensureMe().id) return
        when (signal.type) {
            CallSignalType.ANSWER -> {
                // An ANSWER or ICE signal without its JSON object is ignored silently instead of
                // failing the poll.
                val answer = signal.payload["sdp"]?.jsonObject ?: return
                engine.setRemoteAnswer(answer)
                _uiState.update { it.copy(isConnecting = true, statusText = "Подключаем...") }
            }

            CallSignalType.ICE -> {
                val candidate = signal.payload["candidate"]?.jsonObject ?: return
                engine.addRemoteIceCandidate(candidate)
            }

            CallSignalType.END -> shutdown(closeAfter = true, statusText = "Звонок завершён")
            CallSignalType.BUSY -> shutdown(closeAfter = true, statusText = "Собеседник занят")
            CallSignalType.REJECT -> shutdown(closeAfter = true, statusText = "Собеседник отклонил звонок")
            CallSignalType.MISSED -> shutdown(closeAfter = true, statusText = "Нет ответа")
            // Offers are read only by waitForOffer on the incoming side, so a polled one is
            // ignored.
            CallSignalType.OFFER -> Unit
        }
    }

    /**
     * Builds the shared payload for END, BUSY, REJECT and MISSED. The sender comes from the cached
     * profile, which is not loaded here.
     */
    private fun terminalSignalPayload(type: CallSignalType) = buildJsonObject {
        put("type", type.name.lowercase())
        put("callId", _uiState.value.callId.orEmpty())
        put("senderId", me?.id.orEmpty())
        put("targetId", _uiState.value.peerId)
    }

    internal suspend fun ensureMe(): Profile {
        // Loads the profile at most once on success. A null result is not cached, so the next call
        // asks the repository again before throwing.
        return me ?: container.profileRepository.getMe()?.also { me = it } ?: error("Profile is missing")
    }

    /**
     * A null statusText keeps the previous status text, and the message goes to errorMessage.
     */
    private fun closeWithError(message: String) {
        shutdown(
            closeAfter = true,
            statusText = null,
            errorMessage = message,
        )
    }

    /**
     * Works only locally: it cancels both jobs, then disposes the engine, and never contacts the
     * server. errorMessage is always overwritten, so a shutdown without one clears an earlier
     * error.
     */
    private fun shutdown(
        closeAfter: Boolean,
        statusText: String? = null,
        errorMessage: String? = null,
    ) {
        pollJob?.cancel()
        pollJob = null
        ringTimeoutJob?.cancel()
        ringTimeoutJob = null
        engine.dispose()
        _uiState.update {
            it.copy(
                isActive = false,
                isConnecting = false,
                isConnected = false,
                statusText = statusText ?: it.statusText,
                errorMessage = errorMessage,
                closeAfter = closeAfter,
            )
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Local teardown only, with closeAfter false; no terminal signal or status update is sent.
        shutdown(closeAfter = false)
    }

    /**
     * Creates a CallViewModel for CallViewModel or any supertype that accepts it, and throws
     * IllegalArgumentException for any other class.
     */
    class Factory(
        private val application: Application,
        private val container: AppContainer,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(CallViewModel::class.java)) {
                return CallViewModel(application, container) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }

    private companion object {
        /**
         * How long, in milliseconds, an outgoing call may ring before it is stored as MISSED.
         */
        const val RING_TIMEOUT_MS = 30_000L
        const val SIGNAL_POLL_INTERVAL_MS = 900L
    }
}
