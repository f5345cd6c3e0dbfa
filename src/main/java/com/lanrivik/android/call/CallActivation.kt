package com.lanrivik.android.call

import com.lanrivik.android.domain.model.CallStatus
import java.time.Instant

/**
 * Marca la llamada actual como `CallStatus.ACTIVE`, guardando el id del
 * usuario propio y el momento de activación.
 */
internal suspend fun CallViewModel.activateCall() {
    // With no call id there is nothing to update, so the status stays unchanged.
    val callId = uiState.value.callId ?: return
    container.callRepository.updateCallStatus(
        callId = callId,
        status = CallStatus.ACTIVE,
        acceptedBy = ensureMe().id,
        startedAt = Instant.now().toString(),
    )
}
