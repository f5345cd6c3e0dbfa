/*
 * A user profile whose avatar defaults to null and whose active flag defaults to true.
 */
package com.lanrivik.android.domain.model

data class Profile(
    val id: String,
    val email: String,
    val username: String,
    val displayName: String,
    val avatarUrl: String? = null,
    val isActive: Boolean = true,
)
