/*
 * Holds one attached file's metadata; its duration is null unless supplied.
 */
package com.lanrivik.android.domain.model

data class Attachment(
    val name: String,
    val mimeType: String,
    val url: String,
    val path: String,
    val sizeBytes: Long,
    val durationMs: Long? = null
)
