/*
 * Lists the seven kinds of message a call signal can carry.
 */
package com.lanrivik.android.domain.model

enum class CallSignalType { OFFER, ANSWER, ICE, END, BUSY, REJECT, MISSED }
