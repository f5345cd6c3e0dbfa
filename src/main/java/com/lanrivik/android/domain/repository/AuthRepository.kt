/*
 * Suspend contract for email one-time-code sign-in, where verifyOtp turns an email and code into
 * an AuthSession and getSession may yield none.
 */
package com.lanrivik.android.domain.repository

import com.lanrivik.android.domain.model.AuthSession

interface AuthRepository {
    suspend fun requestOtp(email: String)
    suspend fun verifyOtp(email: String, otp: String): AuthSession
    suspend fun getSession(): AuthSession?
    suspend fun signOut()
    fun getPendingEmail(): String
}
