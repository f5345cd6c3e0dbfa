/*
 * Serializable file details; every field must be present when decoding except durationMs, which
 * defaults to null.
 */
package com.lanrivik.android.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MetadataFileDto(
    val name: String,
    val mimeType: String,
    val url: String,
    val path: String,
    val sizeBytes: Long,
    val durationMs: Long? = null,
)
