package com.lanrivik.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoded with a Json that leaves nulls out, so only the fields that are set get updated.
 */
@Serializable
data class CallSessionUpdateDto(
    val status: String,
    @SerialName("accepted_by") val acceptedBy: String?,
    @SerialName("started_at") val startedAt: String?,
    @SerialName("ended_at") val endedAt: String?,
    @SerialName("missed_at") val missedAt: String?,
    @SerialName("updated_at") val updatedAt: String,
)
