package com.lanrivik.android.util

/**
 * A picked or recorded file read fully into memory, ready for upload.
 */
data class LocalFilePayload(
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val bytes: ByteArray,
)
