/*
 * Serializable message metadata; its single file field defaults to null when omitted from input.
 */
package com.lanrivik.android.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MessageMetadataDto(
    val file: MetadataFileDto? = null,
)
