/*
 * Serializes chat fields with an owner; id and title default to null, and ownerId uses the JSON
 * key owner_id.
 */
package com.lanrivik.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatInsertDto(
    val id: String? = null,
    val type: String,
    val title: String? = null,
    @SerialName("owner_id") val ownerId: String,
)
