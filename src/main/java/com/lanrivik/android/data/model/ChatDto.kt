/*
 * Decodes one chat record from JSON; title may be absent, and createdAt is read from the key
 * created_at.
 */
package com.lanrivik.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatDto(
    val id: String,
    val type: String,
    val title: String? = null,
    @SerialName("created_at") val createdAt: String,
)
