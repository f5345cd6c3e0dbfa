/*
 * Token pair as read back by AuthLocalStore; a null expiry means none is stored.
 */
package com.lanrivik.android.data.supabase

data class SessionBackup(
    val accessToken: String,
    val refreshToken: String,
    val expiresAtEpochSeconds: Long?
)
