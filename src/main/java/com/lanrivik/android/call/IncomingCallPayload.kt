/*
 * Carries one incoming call's chat and caller ids, caller name, optional avatar URL and CallMode
 * as a single value.
 */
package com.lanrivik.android.call

import com.lanrivik.android.domain.model.CallMode

data class IncomingCallPayload(
    val callId: String,
    val chatId: String,
    val callerId: String,
    val callerName: String,
    val callerAvatarUrl: String?,
    val mode: CallMode
)
