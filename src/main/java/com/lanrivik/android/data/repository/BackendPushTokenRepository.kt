/*
 * Registers this device's Firebase messaging token with a backend over HTTP, removes it again, and
 * asks the backend to send an incoming-call push. Each call reads the current Supabase session and
 * sends its access token as a bearer header; with no session the call returns without any request.
 * The last registered token is kept in private shared preferences so that unregistering can name
 * it. Because the client is built with expectSuccess, a failing request throws before preferences
 * change.
 */
package com.lanrivik.android.data.repository

import android.content.Context
import android.provider.Settings
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.lanrivik.android.BuildConfig
import com.lanrivik.android.domain.repository.PushTokenRepository
import com.lanrivik.android.push.FirebaseBootstrap
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class BackendPushTokenRepository(
    context: Context,
    private val supabase: SupabaseClient,
    private val json: Json
) : PushTokenRepository {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val http = HttpClient {
        // An error status throws, as a failed connection does.
        expectSuccess = true
        install(ContentNegotiation) { json(json) }
    }

    override suspend fun registerCurrentToken() {
        // Without Firebase configuration, registration is skipped entirely, before initialization
        // or any token fetch.
        if (!FirebaseBootstrap.isConfigured()) return
        FirebaseBootstrap.initialize(appContext)
        val session = supabase.auth.currentSessionOrNull() ?: return
        // Suspends on the Play Services task; its exception, if any, propagates out of this call.
        val token = FirebaseMessaging.getInstance().token.await()
        val response = http.post(apiUrl("/api/mobile/push-token")) {
            authorized(session.accessToken)
            setBody(
                PushTokenRequest(
                    token = token,
                    deviceId = deviceId(),
                    appVersion = "android-1.0.0-debug",
                    platform = "android"
                )
            )
        }
        // Consumes the response; non-success statuses have already thrown, so reaching here means
        // the post succeeded.
        response.body<Unit>()
        // Stored only after success, so a failed registration leaves the previously stored token
        // in place.
        prefs.edit().putString(KEY_LAST_TOKEN, token).apply()
    }

    override suspend fun unregisterCurrentToken() {
        val session = supabase.auth.currentSessionOrNull() ?: return
        // Null when nothing was registered since the last successful unregister; the request then
        // relies on the device id.
        val token = prefs.getString(KEY_LAST_TOKEN, null)
        val response = http.delete(apiUrl("/api/mobile/push-token")) {
            authorized(session.accessToken)
            setBody(
                PushTokenDeleteRequest(
                    token = token,
                    deviceId = deviceId()
                )
            )
        }
        response.body<Unit>()
        // Cleared only after the delete succeeds, so a failed delete keeps the token for a later
        // retry.
        prefs.edit().remove(KEY_LAST_TOKEN).apply()
    }

    override suspend fun sendIncomingCallPush(
        callId: String,
        chatId: String,
        calleeId: String,
        mode: String,
        callerName: String,
        callerAvatarUrl: String?
    ) {
        // Without a session the push is silently not sent; callers get no error.
        val session = supabase.auth.currentSessionOrNull() ?: return
        val response = http.post(apiUrl("/api/mobile/call-push")) {
            authorized(session.accessToken)
            setBody(
                CallPushRequest(
                    callId = callId,
                    chatId = chatId,
                    calleeId = calleeId,
                    mode = mode,
                    callerName = callerName,
                    callerAvatarUrl = callerAvatarUrl
                )
            )
        }
        response.body<Unit>()
    }

    /**
     * Trailing slashes are stripped from the base so that joining it with a path starting with '/'
     * gives a single slash, for example a base ending "host/" yields "host/api/mobile/call-push".
     */
    private fun apiUrl(path: String): String =
        BuildConfig.PUSH_API_BASE_URL.trimEnd('/') + path

    private fun HttpRequestBuilder.authorized(accessToken: String) {
        // The JSON content type lets ContentNegotiation serialize the setBody objects with the
        // injected Json.
        contentType(ContentType.Application.Json)
        header(HttpHeaders.Authorization, "Bearer $accessToken")
    }

    /**
     * ANDROID_ID can come back null or blank; both cases fall back to one fixed string shared by
     * every such device.
     */
    private fun deviceId(): String =
        Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
            .orEmpty()
            .ifBlank { "android-device" }

    @Serializable
    private data class PushTokenRequest(
        val token: String,
        val deviceId: String,
        val appVersion: String,
        val platform: String
    )

    @Serializable
    private data class PushTokenDeleteRequest(
        val token: String? = null,
        val deviceId: String? = null
    )

    @Serializable
    private data class CallPushRequest(
        val callId: String,
        val chatId: String,
        val calleeId: String,
        val mode: String,
        val callerName: String,
        val callerAvatarUrl: String? = null
    )

    private companion object {
        const val PREFS_NAME = "mobile_push_state"
        const val KEY_LAST_TOKEN = "last_registered_token"
    }
}

// Suspends until the Play Services task completes and returns its result.
internal suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { continuation ->
    addOnCompleteListener { task ->
        val error = task.exception
        // The exception is checked before cancellation; a canceled task cancels the coroutine, so
        // the caller sees a CancellationException.
        when {
            error != null -> continuation.resumeWithException(error)
            task.isCanceled -> continuation.cancel()
            else -> continuation.resume(task.result)
        }
    }
}
