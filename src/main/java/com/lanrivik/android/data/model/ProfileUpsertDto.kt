package com.lanrivik.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Upserted by id; every column is written, so a null avatarUrl clears the stored avatar.
 */
@Serializable
data class ProfileUpsertDto(
    val id: String,
    val email: String,
    @SerialName("display_name") val displayName: String,
    val username: String,
    @SerialName("avatar_url") val avatarUrl: String?,
    @SerialName("is_active") val isActive: Boolean,
    @SerialName("updated_at") val updatedAt: String,
)
