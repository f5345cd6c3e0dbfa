/*
 * Lists the eight states a call session can be in.
 */
package com.lanrivik.android.domain.model

enum class CallStatus { PREPARING, RINGING, CONNECTING, ACTIVE, BUSY, REJECTED, ENDED, MISSED }
