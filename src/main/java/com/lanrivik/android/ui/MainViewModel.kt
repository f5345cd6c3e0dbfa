/*
 * Drives the app's screen state: sign-in with an emailed one-time code, profile setup, the chat
 * list and message streams, username search, sending text, files and voice, and incoming-call
 * prompts. Every result is written into one MutableStateFlow of MainUiState with update, and the
 * UI reads it through uiState. After a session is found, a code is verified or a profile is saved,
 * handleAuthenticatedUser chooses between the profile-setup stage and READY, and only READY starts
 * the chat observer and the incoming-call poller. Long-running work is kept in Job fields so a new
 * call cancels the old one, and stopObservers cancels them all when the user signs out or the
 * profile is incomplete.
 */
package com.lanrivik.android.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.lanrivik.android.AppContainer
import com.lanrivik.android.domain.model.CallStatus
import com.lanrivik.android.domain.model.ChatType
import com.lanrivik.android.domain.model.Profile
import com.lanrivik.android.domain.repository.AuthActionRequiredException
import com.lanrivik.android.util.LocalFilePayload
import com.lanrivik.android.util.VoiceRecorder
import com.lanrivik.android.util.isUsernameTooLong
import com.lanrivik.android.util.isDisplayNameTooLong
import com.lanrivik.android.util.isValidDisplayName
import com.lanrivik.android.util.isValidEmail
import com.lanrivik.android.util.isValidOtp
import com.lanrivik.android.util.isValidUsername
import com.lanrivik.android.util.normalizeEmail
import com.lanrivik.android.util.normalizeUsername
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(
    application: Application,
    private val container: AppContainer,
) : AndroidViewModel(application) {
    /**
     * The one store of screen state; internal rather than private so other code in the module can
     * write to it, while the UI only sees the read-only uiState view.
     */
    internal val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    private val voiceRecorder = VoiceRecorder(application.applicationContext)

    /**
     * Each Job field holds at most one running coroutine of its kind; starting a new one cancels
     * the old, and stopObservers cancels and nulls all of them.
     */
    private var chatsJob: Job? = null
    private var messagesJob: Job? = null
    private var userSearchJob: Job? = null
    /**
     * Chat id the current messages collector serves; observeMessages compares it so it does not
     * restart a stream that is already running for that chat.
     */
    private var observedChatId: String? = null
    private var incomingCallWatcherJob: Job? = null
    /**
     * Last error text shown by the call poller, so a failure that repeats on every poll is shown
     * once until the text changes or a poll succeeds.
     */
    private var lastIncomingCallWatcherError: String? = null
    /**
     * Id of the call already turned into a prompt; without it the poller would raise the same call
     * again every 1.5 s.
     */
    private var handledIncomingCallId: String? = null

    /**
     * The session is checked as soon as the model is created, so the UI needs no separate start
     * call.
     */
    init {
        refreshSession()
    }

    fun refreshSession() {
        viewModelScope.launch {
            _uiState.update { it.copy(isInitializing = true, errorMessage = null, infoMessage = null) }
            // A failing session lookup becomes null and is handled like having no session, so a
            // lookup error sends the user back to sign-in instead of being shown.
            val session = runCatching { container.authRepository.getSession() }.getOrNull()
            val pendingEmail = container.authRepository.getPendingEmail()

            // With no session, observers are stopped and user data is cleared; a stored pending
            // email means a code was already requested, so the user lands on code entry instead of
            // the email form.
            if (session == null) {
                stopObservers()
                resetSearchState()
                _uiState.update {
                    it.copy(
                        isInitializing = false,
                        stage = if (pendingEmail.isNotBlank()) AuthStage.VERIFY_OTP else AuthStage.REQUEST_OTP,
                        otpEmail = pendingEmail,
                        me = null,
                        chats = emptyList(),
                        selectedChatId = null,
                        messages = emptyList(),
                        openingDirectUserId = null,
                    )
                }
                return@launch
            }

            // The normalized session email replaces otpEmail only when it is non-blank, so
            // saveProfile still has an address to send after the app restarts.
            val sessionEmail = session.email?.normalizeEmail().orEmpty()
            _uiState.update { if (sessionEmail.isNotBlank()) it.copy(otpEmail = sessionEmail) else it }
            handleAuthenticatedUser()
        }
    }

    fun requestOtp(rawEmail: String) {
        val email = rawEmail.normalizeEmail()
        // Validation runs before any coroutine starts, so an invalid address never sets isBusy.
        if (!email.isValidEmail()) {
            setError("Введите корректный email")
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isBusy = true, errorMessage = null, infoMessage = null) }
            runCatching {
                container.authRepository.requestOtp(email)
            }.onSuccess {
                _uiState.update {
                    it.copy(
                        isBusy = false,
                        stage = AuthStage.VERIFY_OTP,
                        otpEmail = email,
                        infoMessage = "Код отправлен на почту",
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        isBusy = false,
                        errorMessage = error.message ?: "Не удалось отправить код",
                    )
                }
            }
        }
    }

    fun verifyOtp(rawEmail: String, rawOtp: String) {
        val email = rawEmail.normalizeEmail()
        // The code is only trimmed here; isValidOtp decides which formats are accepted.
        val otp = rawOtp.trim()

        if (!email.isValidEmail()) {
            setError("Введите корректный email")
            return
        }
        if (!otp.isValidOtp()) {
            setError("Код должен содержать 4-8 цифр")
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isBusy = true, errorMessage = null, infoMessage = null) }
            runCatching {
                container.authRepository.verifyOtp(email, otp)
            }.onSuccess {
                // Only the email is recorded here because handleAuthenticatedUser clears isBusy
                // itself in both of its branches.
                _uiState.update { it.copy(otpEmail = email) }
                handleAuthenticatedUser()
            }.onFailure { error ->
                if (error is AuthActionRequiredException) {
                    // The required action is shown as a notice, not as an error.
                    _uiState.update {
                        it.copy(
                            isBusy = false,
                            stage = AuthStage.VERIFY_OTP,
                            otpEmail = email,
                            infoMessage = error.message,
                            errorMessage = null,
                        )
                    }
                    // Returning here keeps the generic failure message below from overwriting the
                    // notice.
                    return@onFailure
                }

                _uiState.update {
                    it.copy(
                        isBusy = false,
                        errorMessage = error.message ?: "Не удалось подтвердить код",
                    )
                }
            }
        }
    }

    /**
     * A blank pending email keeps whatever otpEmail already holds; a non-blank one replaces it.
     */
    fun openVerifyStage() {
        val email = container.authRepository.getPendingEmail()
        _uiState.update {
            it.copy(
                stage = AuthStage.VERIFY_OTP,
                otpEmail = email.ifBlank { it.otpEmail },
            )
        }
    }

    /**
     * Only the stage and the error change; otpEmail and any info message stay as they are.
     */
    fun openRequestStage() {
        _uiState.update {
            it.copy(
                stage = AuthStage.REQUEST_OTP,
                errorMessage = null,
            )
        }
    }

    fun updateSearchQuery(query: String) {
        // The query is stored at once so the text field follows every keystroke, and the search
        // job from the previous keystroke is cancelled.
        _uiState.update { it.copy(searchQuery = query) }
        userSearchJob?.cancel()

        // A query that is not a username search keeps its text but clears results, loading and
        // error.
        if (!isUsernameSearchQuery(query)) {
            clearRemoteSearchKeepingQuery(query)
            return
        }

        val term = usernameSearchTerm(query)
        // A term shorter than USER_SEARCH_MIN_LENGTH is never sent to the repository.
        if (term.length < USER_SEARCH_MIN_LENGTH) {
            clearRemoteSearchKeepingQuery(query)
            return
        }

        // Debounced search; results are dropped if the query changed meanwhile.
        userSearchJob = viewModelScope.launch {
            // Cancellation by the next keystroke takes effect during this wait: typing "ab" and
            // then "abc" within 250 ms cancels the first job before it queries.
            delay(USER_SEARCH_DEBOUNCE_MS)
            _uiState.update { state ->
                if (state.searchQuery == query) {
                    // Old results are cleared while loading, so matches for the previous term are
                    // not shown under the new one.
                    state.copy(isSearchLoading = true, searchError = null, searchResults = emptyList())
                } else {
                    state
                }
            }

            runCatching {
                container.profileRepository.searchProfilesByUsername(term)
            }.onSuccess { profiles ->
                _uiState.update { state ->
                    if (state.searchQuery == query) {
                        state.copy(isSearchLoading = false, searchError = null, searchResults = profiles)
                    } else {
                        state
                    }
                }
            }.onFailure { error ->
                _uiState.update { state ->
                    if (state.searchQuery == query) {
                        state.copy(
                            isSearchLoading = false,
                            searchError = error.message ?: "Ошибка поиска",
                            searchResults = emptyList(),
                        )
                    } else {
                        state
                    }
                }
            }
        }
    }

    fun clearSearch() {
        userSearchJob?.cancel()
        resetSearchState()
    }

    fun saveProfile(usernameRaw: String, displayNameRaw: String, avatarUri: Uri?) {
        // The email from the sign-in flow comes first and the loaded profile's email is the
        // fallback; if both are blank, the check below reports a lost session.
        val email = _uiState.value.otpEmail.ifBlank { _uiState.value.me?.email.orEmpty() }
        val username = usernameRaw.normalizeUsername()
        val displayName = displayNameRaw.trim()

        if (!username.isValidUsername()) {
            setError("Username: 4-48 символов, только a-z, 0-9 и _")
            return
        }
        if (!displayName.isValidDisplayName()) {
            setError("Никнейм: от 1 до 48 символов")
            return
        }
        if (!email.isValidEmail()) {
            setError("Сессия потеряна. Запросите код ещё раз.")
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isBusy = true, errorMessage = null, infoMessage = null) }
            runCatching {
                // A new avatar is resolved from the Uri and uploaded before the profile is saved;
                // if that upload throws, upsertProfile is not reached and the failure branch shows
                // the error. Without a new image the current avatarUrl is kept.
                val avatarUrl = if (avatarUri != null) {
                    val file = container.fileUploadResolver.resolve(avatarUri, fallbackName = "avatar.jpg")
                    container.storageUploader.uploadAvatar(file)
                } else {
                    _uiState.value.me?.avatarUrl
                }
                container.profileRepository.upsertProfile(email.normalizeEmail(), username, displayName, avatarUrl)
            }.onSuccess {
                // A successful save re-runs the profile check, which moves to READY or back to
                // setup with the remaining reason.
                handleAuthenticatedUser()
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        isBusy = false,
                        errorMessage = error.message ?: "Не удалось сохранить профиль",
                    )
                }
            }
        }
    }

    fun createChat(
        type: ChatType,
        title: String?,
        usernamesInput: String,
        onReady: (String) -> Unit = {},
    ) {
        // Usernames may be separated by commas, spaces, semicolons, newlines or tabs; "ann,
        // bob;;carl" gives [ann, bob, carl] because the empty pieces are filtered out. Duplicates
        // are passed on as typed.
        val usernames = usernamesInput
            .split(',', ' ', ';', '\n', '\t')
            .map { it.trim() }
            .filter { it.isNotBlank() }

        viewModelScope.launch {
            _uiState.update { it.copy(isBusy = true, errorMessage = null, infoMessage = null) }
            runCatching {
                container.chatRepository.createChat(type, title, usernames)
            }.onSuccess { chatId ->
                refreshChatsSnapshot(selectedChatId = chatId)
                _uiState.update {
                    it.copy(
                        isBusy = false,
                        infoMessage = if (type == ChatType.GROUP) "Группа создана" else "Чат создан",
                    )
                }
                // The messages collector starts after the selection is set, so its emissions pass
                // the selectedChatId check in observeMessages.
                observeMessages(chatId)
                // The callback runs last, once the chat is listed, selected and streaming.
                onReady(chatId)
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        isBusy = false,
                        errorMessage = error.message ?: "Не удалось создать чат",
                    )
                }
            }
        }
    }

    fun openOrCreateDirect(profile: Profile, onReady: (String) -> Unit = {}) {
        // Does nothing until a profile is loaded.
        val me = _uiState.value.me ?: return
        if (profile.id == me.id) {
            setInfo("Это ваш аккаунт")
            return
        }
        if (profile.username.isBlank()) {
            setError("У пользователя нет username")
            return
        }
        // openingDirectUserId guards one person at a time: a second tap on the same profile while
        // the first request runs only shows a notice, while a tap on a different profile starts
        // its own request.
        if (_uiState.value.openingDirectUserId == profile.id) {
            setInfo("Подождите, открываю диалог...")
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(openingDirectUserId = profile.id, errorMessage = null) }
            runCatching {
                container.chatRepository.createChat(
                    type = ChatType.DIRECT,
                    title = null,
                    memberUsernames = listOf(profile.username),
                )
            }.onSuccess { chatId ->
                clearSearch()
                refreshChatsSnapshot(selectedChatId = chatId)
                observeMessages(chatId)
                _uiState.update { it.copy(openingDirectUserId = null) }
                onReady(chatId)
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        openingDirectUserId = null,
                        errorMessage = error.message ?: "Не удалось открыть диалог",
                    )
                }
            }
        }
    }

    fun selectChat(chatId: String) {
        // Messages are emptied at once so the previous chat's list is not shown under the new id;
        // observeMessages then fills it.
        _uiState.update { it.copy(selectedChatId = chatId, messages = emptyList()) }
        observeMessages(chatId)
    }

    fun sendText(text: String) {
        // Without a selected chat, or with blank text, nothing is sent. No local copy is added;
        // the message appears only when the messages stream emits it.
        val chatId = _uiState.value.selectedChatId ?: return
        val body = text.trim()
        if (body.isBlank()) return

        viewModelScope.launch {
            runCatching {
                container.messageRepository.sendText(chatId, body)
            }.onFailure { error ->
                setError(error.message ?: "Не удалось отправить сообщение")
            }
        }
    }

    fun sendAttachment(uri: Uri, fallbackName: String = "file") {
        // The chat id is read before launching, so the file goes to the chat selected at tap time
        // even if the user switches chats during the upload.
        val chatId = _uiState.value.selectedChatId ?: return

        viewModelScope.launch {
            runCatching {
                val payload = container.fileUploadResolver.resolve(uri, fallbackName)
                val attachment = container.storageUploader.uploadChatFile(chatId, payload)
                // The payload is resolved, uploaded to storage, and then posted as a file message
                // with an empty body; a failure at any step skips the rest.
                container.messageRepository.sendFile(chatId, body = "", attachment = attachment)
            }.onSuccess {
                setInfo("Файл отправлен")
            }.onFailure { error ->
                setError(error.message ?: "Не удалось отправить файл")
            }
        }
    }

    fun startVoiceRecording() {
        // Runs on the caller's thread, not in a coroutine; isRecordingVoice is set only if start
        // does not throw.
        runCatching { voiceRecorder.start() }
            .onSuccess {
                _uiState.update { it.copy(isRecordingVoice = true, errorMessage = null) }
            }
            .onFailure { error ->
                setError(error.message ?: "Не удалось начать запись")
            }
    }

    fun stopVoiceRecordingAndSend() {
        val chatId = _uiState.value.selectedChatId ?: return

        viewModelScope.launch {
            runCatching {
                // The recording is stopped and read fully into memory before upload. The temp file
                // is deleted once the voice message is sent or has failed.
                val result = voiceRecorder.stop()
                try {
                    // The name is "voice_" followed by the current time in epoch milliseconds; the
                    // size is read from the file before its bytes.
                    val payload = LocalFilePayload(
                        fileName = "voice_${System.currentTimeMillis()}.m4a",
                        mimeType = "audio/m4a",
                        sizeBytes = result.file.length(),
                        bytes = result.file.readBytes(),
                    )
                    // The recorder's durationMs travels with the upload, and sendVoice then posts
                    // the returned attachment.
                    val attachment = container.storageUploader.uploadChatFile(chatId, payload, durationMs = result.durationMs)
                    container.messageRepository.sendVoice(chatId, attachment)
                } finally {
                    result.file.delete()
                }
            }.onSuccess {
                // isRecordingVoice is cleared on both outcomes, so the recording controls reset
                // even after a failed upload.
                _uiState.update { it.copy(isRecordingVoice = false, infoMessage = "Голосовое отправлено") }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        isRecordingVoice = false,
                        errorMessage = error.message ?: "Не удалось отправить голосовое",
                    )
                }
            }
        }
    }

    fun cancelVoiceRecording() {
        // The recorder is cancelled before the flag is cleared; nothing is uploaded.
        voiceRecorder.cancel()
        _uiState.update { it.copy(isRecordingVoice = false) }
    }

    fun signOut() {
        viewModelScope.launch {
            // Both remote calls are wrapped so that a failure in either cannot stop the local
            // sign-out; the push token is unregistered before the auth sign-out.
            runCatching { container.pushTokenRepository.unregisterCurrentToken() }
            runCatching { container.authRepository.signOut() }
            stopObservers()
            resetSearchState()
            // Unlike the no-session branch of refreshSession, this also clears otpEmail and any
            // incoming-call prompt.
            _uiState.update {
                it.copy(
                    isInitializing = false,
                    stage = AuthStage.REQUEST_OTP,
                    otpEmail = "",
                    me = null,
                    chats = emptyList(),
                    selectedChatId = null,
                    messages = emptyList(),
                    openingDirectUserId = null,
                    incomingCallPrompt = null,
                    infoMessage = "Вы вышли из аккаунта",
                    errorMessage = null,
                )
            }
        }
    }

    fun clearIncomingCallPrompt(callId: String) {
        // The prompt is cleared only if it still shows the given call, so dismissing an old call
        // cannot remove a newer prompt. handledIncomingCallId is kept, so the same call is not
        // raised again.
        _uiState.update { state ->
            if (state.incomingCallPrompt?.callId == callId) {
                state.copy(incomingCallPrompt = null)
            } else {
                state
            }
        }
    }

    fun clearNotices() {
        _uiState.update { it.copy(errorMessage = null, infoMessage = null) }
    }

    private suspend fun handleAuthenticatedUser() {
        // A failed profile fetch becomes null, which is handled like an incomplete profile: the
        // setup stage with no notice.
        val myProfile = runCatching { container.profileRepository.getMe() }.getOrNull()
        val setupMessage = myProfile?.let { profileSetupMessage(it) }

        if (myProfile == null || setupMessage != null) {
            stopObservers()
            resetSearchState()
            _uiState.update {
                it.copy(
                    isInitializing = false,
                    stage = AuthStage.PROFILE_SETUP,
                    me = myProfile,
                    isBusy = false,
                    infoMessage = setupMessage,
                    errorMessage = null,
                )
            }
            return
        }

        _uiState.update {
            it.copy(
                isInitializing = false,
                stage = AuthStage.READY,
                me = myProfile,
                isBusy = false,
                errorMessage = null,
            )
        }

        // Push registration runs in its own coroutine and its failure is ignored, so it never
        // delays or blocks reaching READY.
        viewModelScope.launch {
            runCatching { container.pushTokenRepository.registerCurrentToken() }
        }

        // Both starters cancel their previous job first, so reaching READY again after a profile
        // save does not run duplicate observers.
        observeChats()
        startIncomingCallWatcher()
    }

    private fun observeChats() {
        chatsJob?.cancel()
        chatsJob = viewModelScope.launch {
            // A failed poll ends the flow; it is shown as an error instead of crashing the app.
            container.chatRepository.observeChats()
                .catch { error -> setError(error.message ?: "Не удалось загрузить чаты") }
                .collect(ObserveChatsCollector(this@MainViewModel))
        }
    }

    internal fun observeMessages(chatId: String) {
        // A call for the chat that is already streaming does nothing; a stream for the same id
        // that has finished or failed is started again.
        if (observedChatId == chatId && messagesJob?.isActive == true) return
        messagesJob?.cancel()
        observedChatId = chatId

        messagesJob = viewModelScope.launch {
            container.messageRepository.observeMessages(chatId)
                .catch { error -> setError(error.message ?: "Не удалось загрузить сообщения") }
                .collect { messages ->
                    _uiState.update { state ->
                        if (state.selectedChatId != chatId) state else state.copy(messages = messages)
                    }
                }
        }
    }

    private suspend fun refreshChatsSnapshot(selectedChatId: String? = null) {
        val chats = container.chatRepository.getChats()
        // Selection order: the explicit argument, then the current selection, then the first chat.
        // The result is null when the list is empty and nothing was selected.
        val selected = selectedChatId ?: _uiState.value.selectedChatId ?: chats.firstOrNull()?.id
        // Another chat's messages are dropped until the new chat's collector emits.
        _uiState.update {
            it.copy(chats = chats, selectedChatId = selected, messages = if (selected == it.selectedChatId) it.messages else emptyList())
        }
    }

    /**
     * Besides the jobs, this resets handledIncomingCallId and the last poller error, so after a
     * new sign-in the same ringing call can be raised again and errors are shown afresh.
     */
    private fun stopObservers() {
        chatsJob?.cancel()
        messagesJob?.cancel()
        userSearchJob?.cancel()
        incomingCallWatcherJob?.cancel()
        chatsJob = null
        messagesJob = null
        userSearchJob = null
        incomingCallWatcherJob = null
        observedChatId = null
        handledIncomingCallId = null
        lastIncomingCallWatcherError = null
        // An active voice recording is cancelled as well.
        voiceRecorder.cancel()
    }

    /**
     * Keeps the typed text; resetSearchState below also blanks the query.
     */
    private fun clearRemoteSearchKeepingQuery(query: String) {
        _uiState.update {
            it.copy(
                searchQuery = query,
                searchResults = emptyList(),
                isSearchLoading = false,
                searchError = null,
            )
        }
    }

    private fun resetSearchState() {
        _uiState.update {
            it.copy(
                searchQuery = "",
                searchResults = emptyList(),
                isSearchLoading = false,
                searchError = null,
            )
        }
    }

    // Polls for a ringing call addressed to the current user; each call is prompted only once.
    private fun startIncomingCallWatcher() {
        incomingCallWatcherJob?.cancel()
        incomingCallWatcherJob = viewModelScope.launch {
            while (true) {
                runCatching {
                    // Without a loaded profile the poll is skipped, but the loop keeps running and
                    // waits as usual.
                    val me = _uiState.value.me ?: return@runCatching
                    val incoming = container.callRepository.getLatestIncomingCall()
                    // A successful fetch forgets the remembered error, so the same error text is
                    // shown again if it comes back later.
                    lastIncomingCallWatcherError = null
                    // Only a call where this user is the callee and the status is RINGING or
                    // CONNECTING counts; any other call is ignored.
                    val ringing = incoming
                        ?.takeIf {
                            it.calleeId == me.id &&
                                (it.status == CallStatus.RINGING || it.status == CallStatus.CONNECTING)
                        }

                    if (ringing != null && handledIncomingCallId != ringing.id) {
                        // The caller is looked up only in the chats already loaded into state; a
                        // chat that is not in the list yields null.
                        val caller = resolvePeerProfile(
                            chatId = ringing.chatId,
                            callerId = ringing.callerId,
                            myId = me.id,
                        )

                        _uiState.update { state ->
                            state.copy(
                                incomingCallPrompt = IncomingCallPrompt(
                                    callId = ringing.id,
                                    chatId = ringing.chatId,
                                    peerId = ringing.callerId,
                                    peerName = caller?.displayName?.ifBlank { caller.username }
                                        .orEmpty()
                                        .ifBlank { "iChating User" },
                                    peerAvatarUrl = caller?.avatarUrl,
                                    mode = ringing.mode,
                                ),
                            )
                        }
                        // The id is recorded after the prompt is set, so only calls that were
                        // actually shown count as handled.
                        handledIncomingCallId = ringing.id
                    }
                }.onFailure { error ->
                    if (error is CancellationException) throw error
                    val normalized = normalizeIncomingCallError(error)
                    // With a poll every 1.5 s, an unchanged error would otherwise replace the
                    // notice on every pass.
                    if (normalized != lastIncomingCallWatcherError) {
                        lastIncomingCallWatcherError = normalized
                        _uiState.update { it.copy(infoMessage = null, errorMessage = normalized) }
                    }
                }

                // The delay is outside runCatching, so a cancellation during the wait ends the
                // loop directly.
                delay(INCOMING_CALL_POLL_MS)
            }
        }
    }

    private fun normalizeIncomingCallError(error: Throwable): String {
        // Matching runs on the lowercased message, but the final fallback returns the original
        // trimmed text. The first matching branch wins, so a message about a missing call_sessions
        // table gets that table's message even if it also mentions permissions.
        val raw = error.message.orEmpty().trim()
        val normalized = raw.lowercase()

        return when {
            "call_sessions" in normalized && "does not exist" in normalized -> {
                "В Supabase не создана таблица call_sessions. Выполни sql/supabase_calls.sql."
            }

            "call_signals" in normalized && "does not exist" in normalized -> {
                "В Supabase не создана таблица call_signals. Выполни sql/supabase_calls.sql."
            }

            "chat_members" in normalized && "does not exist" in normalized -> {
                "В Supabase нет таблицы chat_members. Выполни /download/supabase-schema.sql."
            }

            "row-level security" in normalized || "permission denied" in normalized -> {
                "Нет доступа к таблицам звонков (RLS). Повтори SQL из sql/supabase_calls.sql."
            }

            // An exception with no message, or one of only whitespace, gets a generic text.
            raw.isBlank() -> "Ошибка проверки входящего звонка"
            else -> raw
        }
    }

    private fun resolvePeerProfile(
        chatId: String?,
        callerId: String?,
        myId: String,
    ): Profile? {
        // The result is the member whose id is callerId, else the first member who is not the
        // current user, else null. In a two-person chat where callerId matches no member, the
        // other member is used.
        val chat = _uiState.value.chats.firstOrNull { it.id == chatId } ?: return null
        return chat.members.firstOrNull { it.id == callerId }
            ?: chat.members.firstOrNull { it.id != myId }
    }

    // Returns the reason the profile still needs setup, or null when it is complete.
    private fun profileSetupMessage(profile: Profile): String? {
        // Length is checked first, so an over-long name gets its own message instead of the format
        // message; this order decides which problem is reported when there are several.
        if (profile.username.isUsernameTooLong() || profile.displayName.isDisplayNameTooLong()) {
            return "Никнейм или username длиннее 48 символов. Измени их, чтобы войти."
        }
        if (!profile.username.isValidUsername()) {
            return "Заполни username: 4-48 символов, только a-z, 0-9 и _"
        }
        if (!profile.displayName.isValidDisplayName()) {
            return "Укажи никнейм до 48 символов"
        }
        return null
    }

    /**
     * setError and setInfo each clear the other, so at most one notice is set at a time.
     */
    private fun setError(message: String) {
        _uiState.update { it.copy(errorMessage = message, infoMessage = null) }
    }

    private fun setInfo(message: String) {
        _uiState.update { it.copy(infoMessage = message, errorMessage = null) }
    }

    /**
     * Supplies the AppContainer along with the Application, which the framework's default factory
     * cannot pass in.
     */
    class Factory(
        private val application: Application,
        private val container: AppContainer,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The request is accepted only when modelClass is MainViewModel or one of its
            // supertypes; any other class throws.
            if (!modelClass.isAssignableFrom(MainViewModel::class.java)) {
                throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
            }
            // The check above makes the unchecked cast hold.
            return MainViewModel(application, container) as T
        }
    }

    private companion object {
        /**
         * Search waits 250 ms after the last keystroke, and the incoming-call poller waits 1.5 s
         * between polls.
         */
        const val USER_SEARCH_DEBOUNCE_MS = 250L
        const val INCOMING_CALL_POLL_MS = 1_500L
    }
}
