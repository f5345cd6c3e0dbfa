/*
 * Builds the Intents that open CallActivity, and both public builders go through one private
 * function so the extra keys are identical for incoming and outgoing calls. An incoming intent
 * also carries call_id and sets is_incoming to true. The mode travels as the CallMode constant's
 * name string.
 */
package com.lanrivik.android.call

import android.content.Context
import android.content.Intent
import com.lanrivik.android.domain.model.CallMode

/**
 * Builds the intents that open CallActivity, with the extras it reads in onCreate.
 */
object CallIntentFactory {
    /**
     * Only incoming intents carry call_id, added on top of the shared extras. Outgoing intents
     * leave that key absent.
     */
    fun incomingIntent(
        context: Context,
        callId: String,
        chatId: String,
        peerId: String,
        peerName: String,
        peerAvatarUrl: String?,
        mode: CallMode,
    ): Intent = callIntent(context, chatId, peerId, peerName, peerAvatarUrl, mode, isIncoming = true)
        .putExtra("call_id", callId)

    fun outgoingIntent(
        context: Context,
        chatId: String,
        peerId: String,
        peerName: String,
        peerAvatarUrl: String?,
        mode: CallMode,
    ): Intent = callIntent(context, chatId, peerId, peerName, peerAvatarUrl, mode, isIncoming = false)

    /**
     * peerAvatarUrl may be null, and putExtra then stores a null String under peer_avatar_url. The
     * mode is stored as mode.name, for example "VIDEO".
     */
    private fun callIntent(
        context: Context,
        chatId: String,
        peerId: String,
        peerName: String,
        peerAvatarUrl: String?,
        mode: CallMode,
        isIncoming: Boolean,
    ): Intent = Intent(context, CallActivity::class.java)
        .putExtra("chat_id", chatId)
        .putExtra("peer_id", peerId)
        .putExtra("peer_name", peerName)
        .putExtra("peer_avatar_url", peerAvatarUrl)
        .putExtra("call_mode", mode.name)
        .putExtra("is_incoming", isIncoming)
}
