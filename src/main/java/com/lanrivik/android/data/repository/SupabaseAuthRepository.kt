package com.lanrivik.android.data.repository

import com.lanrivik.android.data.supabase.AuthLocalStore
import com.lanrivik.android.domain.model.AuthSession
import com.lanrivik.android.domain.repository.AuthActionRequiredException
import com.lanrivik.android.domain.repository.AuthRepository

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.OtpType
import io.github.jan.supabase.auth.OtpVerifyResult
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.OTP
import io.github.jan.supabase.auth.user.UserSession

import kotlinx.coroutines.delay

class SupabaseAuthRepository(
    private val supabase: SupabaseClient,
    private val authLocalStore: AuthLocalStore,
) : AuthRepository {
    /**
     * The email is stored before the request, so getPendingEmail returns it even if sending
     * throws; createUser true lets an unknown address get an account.
     */
    override suspend fun requestOtp(email: String) {
        authLocalStore.savePendingEmail(email)
        requestOtpInternal(email = email, createUser = true)
    }

    override suspend fun verifyOtp(email: String, otp: String): AuthSession {
        // ensureInitialized swallows its own errors, so verification goes ahead even if the client
        // never finished loading.
        ensureInitialized()
        val verificationTypes = listOf(
            OtpType.Email.EMAIL,
            OtpType.Email.SIGNUP,
            OtpType.Email.MAGIC_LINK,
        )

        var noSessionSeen = false
        var lastError: Throwable? = null
        var codeAccepted = false

        // Types are tried in order; a thrown error only moves on to the next type, and the last
        // one is rethrown if nothing succeeds. Once a type has accepted the code, the code is used
        // up, so an error after that is rethrown at once.
        for (type in verificationTypes) {
            try {
                when (val verifyResult = supabase.auth.verifyEmailOtp(type = type, email = email, token = otp)) {
                    is OtpVerifyResult.Authenticated -> {
                        codeAccepted = true
                        importAndPersistSession(verifyResult.session)
                        return waitForSession() ?: toDomain(verifyResult.session)
                    }

                    OtpVerifyResult.VerifiedNoSession -> {
                        // The code passed but no session came back; polling may still find one,
                        // and otherwise the loop moves to the next type.
                        noSessionSeen = true
                        val resolvedSession = waitForSession()
                        if (resolvedSession != null) {
                            return resolvedSession
                        }
                    }
                }
            } catch (throwable: Throwable) {
                if (codeAccepted) throw throwable
                lastError = throwable
            }
        }

        // The address was confirmed without a session: send a fresh sign-in code instead.
        if (noSessionSeen) {
            requestOtpInternal(email = email, createUser = false)
            authLocalStore.savePendingEmail(email)
            throw AuthActionRequiredException(
                "Почта подтверждена. Мы отправили новый код именно для входа. Введите последний код из письма.",
            )
        }

        // For example, if all three types throw, the error from MAGIC_LINK is the one thrown.
        throw lastError ?: IllegalStateException("Не удалось подтвердить код")
    }

    override suspend fun getSession(): AuthSession? {
        ensureInitialized()
        currentSession()?.let { return it }

        // Errors from loading storage are ignored; only the polling below decides the result.
        runCatching {
            supabase.auth.loadFromStorage(true)
        }

        // Four attempts with 250 ms gaps wait at most 750 ms.
        waitForSession(maxAttempts = 4)?.let { return it }

        return restoreFromBackup()
    }

    override fun getPendingEmail(): String = authLocalStore.readPendingEmail()

    override suspend fun signOut() {
        // Each step is wrapped on its own, so a failed remote sign-out still lets the session be
        // cleared and local data wiped.
        runCatching {
            supabase.auth.signOut()
        }
        runCatching {
            supabase.auth.clearSession()
        }
        authLocalStore.clearAll()
    }

    /**
     * Checks currentSession up to maxAttempts times with a 250 ms pause between tries but none
     * after the last, so 8 attempts wait 7 times, about 1.75 s; a value of zero or less returns
     * null at once.
     */
    private suspend fun waitForSession(maxAttempts: Int = 8): AuthSession? {
        repeat(maxAttempts) { attempt ->
            currentSession()?.let { return it }

            if (attempt < maxAttempts - 1) {
                delay(250)
            }
        }

        return null
    }

    /**
     * Imports the backed-up tokens as they are, then tries a refresh with the backed-up refresh
     * token, polling after each; errors in either step are ignored.
     */
    private suspend fun restoreFromBackup(): AuthSession? {
        val backup = authLocalStore.readSessionBackup() ?: return null

        runCatching {
            supabase.auth.importAuthToken(
                accessToken = backup.accessToken,
                refreshToken = backup.refreshToken,
                retrieveUser = true,
                autoRefresh = true,
            )
        }

        waitForSession(maxAttempts = 4)?.let { return it }

        runCatching {
            val refreshedSession = supabase.auth.refreshSession(backup.refreshToken)
            importAndPersistSession(refreshedSession)
        }

        return waitForSession(maxAttempts = 4)
    }

    /**
     * The session is saved locally before the import, so the backup exists even if the import
     * throws.
     */
    private suspend fun importAndPersistSession(session: UserSession) {
        authLocalStore.saveSession(session)
        supabase.auth.importAuthToken(
            accessToken = session.accessToken,
            refreshToken = session.refreshToken,
            retrieveUser = true,
            autoRefresh = true,
        )
    }

    private suspend fun currentSession(): AuthSession? {
        // A session without a user counts as none; each successful poll saves the session again
        // and clears the pending email.
        val session = supabase.auth.currentSessionOrNull() ?: return null
        val user = session.user ?: return null
        authLocalStore.saveSession(session)
        authLocalStore.clearPendingEmail()
        return AuthSession(
            userId = user.id,
            email = user.email,
        )
    }

    private suspend fun ensureInitialized() {
        runCatching {
            supabase.auth.awaitInitialization()
        }
    }

    private suspend fun requestOtpInternal(email: String, createUser: Boolean) {
        supabase.auth.signInWith(OTP) {
            this.email = email
            this.createUser = createUser
        }
    }

    /**
     * Unlike currentSession, a missing user throws here instead of returning null.
     */
    private fun toDomain(session: UserSession): AuthSession {
        val user = checkNotNull(session.user) { "Пользователь не найден в сессии" }
        authLocalStore.saveSession(session)
        authLocalStore.clearPendingEmail()
        return AuthSession(
            userId = user.id,
            email = user.email,
        )
    }
}
