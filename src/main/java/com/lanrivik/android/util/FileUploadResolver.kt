package com.lanrivik.android.util

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads a content or file Uri into a [LocalFilePayload] with its name and MIME type.
 */
class FileUploadResolver(context: Context) {
    private val contentResolver = context.applicationContext.contentResolver

    /**
     * The name comes from the provider's display name, else the Uri's last path segment, else
     * fallbackName; the MIME type from the provider, else the name's extension, else
     * application/octet-stream.
     */
    suspend fun resolve(uri: Uri, fallbackName: String): LocalFilePayload = withContext(Dispatchers.IO) {
        val name = displayName(uri)
            ?: uri.lastPathSegment?.takeIf { it.isNotBlank() }
            ?: fallbackName
        val mimeType = contentResolver.getType(uri)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
            ?: "application/octet-stream"
        val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: error("Не удалось прочитать файл")
        LocalFilePayload(
            fileName = name,
            mimeType = mimeType,
            sizeBytes = bytes.size.toLong(),
            bytes = bytes,
        )
    }

    private fun displayName(uri: Uri): String? =
        runCatching {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
        }.getOrNull()?.takeIf { it.isNotBlank() }
}
