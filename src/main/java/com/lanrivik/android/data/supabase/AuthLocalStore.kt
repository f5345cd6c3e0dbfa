/*
 * Keeps sign-in state in app-private SharedPreferences: an email waiting to be confirmed, plus a
 * copy of the session's access and refresh tokens with their expiry in epoch seconds. saveSession
 * writes the token copy. readSessionBackup returns it only when both tokens are non-blank and the
 * expiry, if stored, is not more than 120 seconds past. The clear methods remove subsets of the
 * keys, and clearAll removes every key this class writes.
 */
package com.lanrivik.android.data.supabase

import android.content.Context
import androidx.core.content.edit
import io.github.jan.supabase.auth.user.UserSession

class AuthLocalStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun savePendingEmail(email: String) {
        val normalized = email.trim().lowercase()
        if (normalized.isBlank()) {
            clearPendingEmail()
            return
        }

        preferences.edit {
            putString(KEY_PENDING_EMAIL, normalized)
        }
    }

    /**
     * A missing key reads as an empty string, not null.
     */
    fun readPendingEmail(): String = preferences.getString(KEY_PENDING_EMAIL, null)?.trim().orEmpty()

    fun clearPendingEmail() {
        preferences.edit {
            remove(KEY_PENDING_EMAIL)
        }
    }

    fun saveSession(session: UserSession) {
        // runCatching keeps a failing expiry lookup from aborting the save. Dividing milliseconds
        // by 1000 truncates, so 1700000000999 becomes 1700000000.
        val expiresAtEpochSeconds = session.runCatching { expiresAt.toEpochMilliseconds() / 1000L }.getOrNull()
        preferences.edit {
            putString(KEY_ACCESS_TOKEN, session.accessToken)
            putString(KEY_REFRESH_TOKEN, session.refreshToken)
            if (expiresAtEpochSeconds != null) {
                putLong(KEY_EXPIRES_AT, expiresAtEpochSeconds)
            } else {
                // Removing the old expiry stops a stale value from being paired with the new
                // tokens.
                remove(KEY_EXPIRES_AT)
            }
        }
    }

    fun readSessionBackup(): SessionBackup? {
        val accessToken = preferences.getString(KEY_ACCESS_TOKEN, null)?.trim().orEmpty()
        val refreshToken = preferences.getString(KEY_REFRESH_TOKEN, null)?.trim().orEmpty()
        if (accessToken.isBlank() || refreshToken.isBlank()) {
            return null
        }

        val expiresAt = if (preferences.contains(KEY_EXPIRES_AT)) {
            // A stored zero or negative value counts as no expiry.
            preferences.getLong(KEY_EXPIRES_AT, 0L).takeIf { it > 0L }
        } else {
            null
        }

        if (expiresAt != null) {
            val nowEpochSeconds = System.currentTimeMillis() / 1000L
            // With expiresAt 1000, now 1120 still passes and now 1121 returns null. A backup with
            // no expiry is returned however old it is.
            if (nowEpochSeconds > expiresAt + SESSION_EXPIRY_GRACE_SECONDS) {
                return null
            }
        }

        return SessionBackup(
            accessToken = accessToken,
            refreshToken = refreshToken,
            expiresAtEpochSeconds = expiresAt
        )
    }

    fun clearSessionBackup() {
        preferences.edit {
            remove(KEY_ACCESS_TOKEN)
            remove(KEY_REFRESH_TOKEN)
            remove(KEY_EXPIRES_AT)
        }
    }

    /**
     * Unlike clearSessionBackup, this also drops the pending email.
     */
    fun clearAll() {
        preferences.edit {
            remove(KEY_PENDING_EMAIL)
            remove(KEY_ACCESS_TOKEN)
            remove(KEY_REFRESH_TOKEN)
            remove(KEY_EXPIRES_AT)
        }
    }

    companion object {
        private const val PREFS_NAME = "lovely_messenger_auth"
        private const val KEY_PENDING_EMAIL = "otp_pending_email"
        private const val KEY_ACCESS_TOKEN = "session_access_token"
        private const val KEY_REFRESH_TOKEN = "session_refresh_token"
        private const val KEY_EXPIRES_AT = "session_expires_at"
        /**
         * Lets a token that just expired still be handed back for a refresh attempt.
         */
        private const val SESSION_EXPIRY_GRACE_SECONDS = 120L
    }
}
