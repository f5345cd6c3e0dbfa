/*
 * Uploads local file bytes to the "messenger-media" bucket of Supabase Storage and returns public
 * URLs for them. Both upload methods first resolve the signed-in user's id, which throws when no
 * session exists, and store objects under paths that start with that id. Chat files come back as
 * Attachment records; avatars return only the URL.
 */
package com.lanrivik.android.data.repository

import com.lanrivik.android.domain.model.Attachment
import com.lanrivik.android.util.LocalFilePayload
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.storage.storage
import io.ktor.http.ContentType

class SupabaseStorageUploader(
    private val supabase: SupabaseClient,
) {
    suspend fun uploadChatFile(
        chatId: String,
        file: LocalFilePayload,
        durationMs: Long? = null,
    ): Attachment {
        val userId = requireUserId()
        // The millisecond timestamp before the file name keeps repeat uploads of the same name in
        // one chat at distinct paths.
        val path = "$userId/$chatId/${System.currentTimeMillis()}_${file.fileName}"
        val bucket = supabase.storage.from("messenger-media")
        bucket.upload(
            path = path,
            data = file.bytes,
        ) {
            contentType = ContentType.parse(file.mimeType)
            // With upsert off, uploading to a path that already exists fails instead of
            // overwriting it.
            upsert = false
        }
        val publicUrl = bucket.publicUrl(path)
        return Attachment(
            file.fileName,
            file.mimeType,
            publicUrl,
            path,
            file.sizeBytes,
            durationMs,
        )
    }

    suspend fun uploadAvatar(file: LocalFilePayload): String {
        val userId = requireUserId()
        val path = "$userId/avatar/${System.currentTimeMillis()}_${file.fileName}"
        val bucket = supabase.storage.from("messenger-media")
        bucket.upload(
            path = path,
            data = file.bytes,
        ) {
            // A blank mime type falls back to image/jpeg here; chat uploads have no such fallback.
            contentType = ContentType.parse(file.mimeType.ifBlank { "image/jpeg" })
            upsert = true
        }
        return bucket.publicUrl(path)
    }

    /**
     * error() throws IllegalStateException, so both uploads abort before touching storage when
     * signed out.
     */
    private suspend fun requireUserId(): String =
        supabase.auth.currentSessionOrNull()?.user?.id
            ?: error("User is not authenticated")
}
