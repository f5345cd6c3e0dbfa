/*
 * Holds a signed-in user's id and an email that may be null.
 */
package com.lanrivik.android.domain.model

data class AuthSession(
    val userId: String,
    val email: String?
)
