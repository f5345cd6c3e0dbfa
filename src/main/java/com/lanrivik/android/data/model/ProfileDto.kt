package com.lanrivik.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A row of the profiles table; id is the auth user id. A missing username or avatar decodes as
 * null, a missing is_active as true.
 */
@Serializable
data class ProfileDto(
    val id: String,
    val email: String,
    val username: String? = null,
    @SerialName("display_name") val displayName: String,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    @SerialName("is_active") val isActive: Boolean = true,
)
